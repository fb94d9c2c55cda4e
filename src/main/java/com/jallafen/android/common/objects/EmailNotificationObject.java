package com.jallafen.android.common.objects;

/**
 * One e-mail notification setting in the settings list: its label, whether it is on, and the
 * settings key it is saved under.
 */
public class EmailNotificationObject {

    private final String name;
    private boolean selected;
    private final String key;

    public EmailNotificationObject(String name, boolean selected, String key) {
        this.name = name;
        this.selected = selected;
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getKey() {
        return key;
    }
}
