/*
 * An empty class with no fields or methods; all it conveys is its type.
 */
package com.ixverex.raw3a;

public class SubscribeViewChangeEvent {
}
