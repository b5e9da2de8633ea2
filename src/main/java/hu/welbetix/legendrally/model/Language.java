package hu.welbetix.legendrally.model;

/**
 * A selectable UI language: its code (e.g. "hu"), its display name and its flag drawable.
 */
public class Language {

    private String langCode;
    private String language;
    private int flag;

    public Language(String langCode, String language, int flag) {
        this.langCode = langCode;
        this.language = language;
        this.flag = flag;
    }

    public String getLangCode() {
        return langCode;
    }

    public String getLanguage() {
        return language;
    }

    public int getFlag() {
        return flag;
    }

}
