/*
 * An empty model type with no fields or methods.
 */
package com.solrito.slingshot.models;

public class VideoState {
}
