/*
 * Abstract base type that declares no members and holds no state.
 */
package com.valraria.client.scanning;

public abstract class QueueMessage {
}
