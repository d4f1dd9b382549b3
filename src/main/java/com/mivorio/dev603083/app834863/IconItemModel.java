package com.mivorio.dev603083.app834863;

/**
 * Row model with a tinted icon, a title and an optional subtitle.
 */
public class IconItemModel extends ItemModel {
    public String title;
    public String subtitle;
    public int iconResId;
    public int iconTint;

    public CharSequence getSubtitle() {
        return subtitle;
    }
}
