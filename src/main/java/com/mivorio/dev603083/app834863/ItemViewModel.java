package com.mivorio.dev603083.app834863;

/**
 * The position of a bound row, handed to the row's click listener.
 */
public class ItemViewModel {
    public final int position;

    public ItemViewModel(int position) {
        this.position = position;
    }
}
