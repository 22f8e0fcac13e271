/*
 * Position along the axis at which ItemTranslationAnimator gives an item zero translation.
 */
package com.dalrolia.view;

public enum Alignment {LEFT_OR_TOP, MIDDLE, RIGHT_OR_BOTTOM}
