package com.fenroza.app;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HelperRulesTest {

    @Test
    public void thumbnailSuffixIsAddedOnceAndStrippedAgain() {
        assertEquals("http://h/a/b_thumb.jpg", ImageLoader.addOptimalSuffix("http://h/a/b.jpg"));
        assertEquals("http://h/a/b_thumb.jpg", ImageLoader.addOptimalSuffix("http://h/a/b_thumb.jpg"));
        assertEquals("http://h.com/a/b", ImageLoader.addOptimalSuffix("http://h.com/a/b"));
        assertEquals("http://h/a/b.jpg", ImageLoader.stripThumbnailSuffix("http://h/a/b_thumb.jpg"));
        assertEquals("content://m/9", ImageLoader.stripThumbnailSuffix("content://m/9_thumb"));
    }

    @Test
    public void headerTranslationStaysBetweenHiddenAndShown() {
        assertEquals(-30, MathUtils.clamp(-30, -100));
        assertEquals(-100, MathUtils.clamp(-130, -100));
        assertEquals(0, MathUtils.clamp(20, -100));
    }

    @Test
    public void pickedImagesShrinkByPowersOfTwo() {
        assertEquals(1, ImagePicker.sampleSize(1280, 720));
        assertEquals(2, ImagePicker.sampleSize(720, 2000));
        assertEquals(4, ImagePicker.sampleSize(4000, 3000));
    }
}
