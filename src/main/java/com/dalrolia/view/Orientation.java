/*
 * Axis along which ItemTranslationAnimator measures item positions and translates items.
 */
package com.dalrolia.view;

public enum Orientation {HORIZONTAL, VERTICAL}
