package com.lannozo.lovelock.adapter.objects;

/**
 * One page of the intro slides: a drawable and its caption.
 */
public class SplashImage {

    private int image;
    private String text;

    public SplashImage(int image, String text) {
        this.image = image;
        this.text = text;
    }

    public int getImage() {
        return image;
    }

    public String getText() {
        return text;
    }
}
