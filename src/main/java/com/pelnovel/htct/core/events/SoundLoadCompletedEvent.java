/*
 * Empty event; it has no fields, so only its type is delivered.
 */
package com.pelnovel.htct.core.events;

public class SoundLoadCompletedEvent {
}
