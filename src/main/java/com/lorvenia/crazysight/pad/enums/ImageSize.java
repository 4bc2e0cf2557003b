/*
 * Maps each image size constant to the token returned by getSize. The tokens are either two
 * numbers joined by an underscore or a size word.
 */
package com.lorvenia.crazysight.pad.enums;

public enum ImageSize {
    ImageSizeXS("134_100"),
    ImageSizeS("300_225"),
    ImageSizeM("350_263"),
    ImageSizeL("448_228"),
    ImageSizeXL("740_350"),
    ImageSizeSmall("small"),
    ImageSizeMiddle("middle"),
    ImageSizeLarge("large"),
    ImageSizeOrigin("orgin");
    private String size;
    ImageSize(String s) {
        this.size = s;
    }

    public String getSize() {
        return size;
    }
}
