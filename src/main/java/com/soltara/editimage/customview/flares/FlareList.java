package com.soltara.editimage.customview.flares;

/**
 * The "discrete" flare type: its shape flares drawn one by one, as FlareBase draws them.
 */
public class FlareList extends FlareBase {
}
