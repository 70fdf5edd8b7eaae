package com.pelnovel.htct.core;

import com.google.inject.Singleton;
import com.squareup.otto.Bus;

/** The one event bus that the activity and its fragments share. */
@Singleton
public class BusHolder extends Bus {
}
