package com.lannozo.lovelock.adapter.objects;

/**
 * One entry of R.array.Countries: name, dialling code and ISO code.
 */
public class Country {

    private String name;
    private String code;
    private String shortName;

    /**
     * @param name      country name, e.g. "Nepal"
     * @param code      dialling code without "+", e.g. "977"
     * @param shortName ISO code, e.g. "NP"
     */
    public Country(String name, String code, String shortName) {
        this.name = name;
        this.code = code;
        this.shortName = shortName;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public String getShortName() {
        return shortName;
    }
}
