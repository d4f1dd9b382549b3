package com.mivorio.dev603083.app834863;

/**
 * Row model with a tinted icon, a title and an optional subtitle. Changing the icon or the
 * subtitle tells the bound row, which then updates only those views.
 */
public class IconItemModel extends ItemModel {
    public String title;
    public String subtitle;
    public int iconResId;
    public int iconTint;

    public CharSequence getSubtitle() {
        return subtitle;
    }

    public void setIcon(int iconResId, int iconTint) {
        this.iconResId = iconResId;
        this.iconTint = iconTint;
        notifyPropertyChanged(BR.icon);
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
        notifyPropertyChanged(BR.subtitle);
    }
}
