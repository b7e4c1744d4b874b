package com.lannozo.lovelock.utility;

import android.support.v7.util.DiffUtil;

import com.lannozo.lovelock.adapter.objects.SwipeUser;

import java.util.List;

/**
 * Compares two decks of cards: a card is the same user when the user ids are equal (ad cards have
 * random ids, so each is its own), and unchanged when all its fields are equal.
 */
public class SwipeUserDiffCallback extends DiffUtil.Callback {

    private final List<SwipeUser> oldItems;
    private final List<SwipeUser> newItems;

    public SwipeUserDiffCallback(List<SwipeUser> oldItems, List<SwipeUser> newItems) {
        this.oldItems = oldItems;
        this.newItems = newItems;
    }

    @Override
    public int getOldListSize() {
        return oldItems.size();
    }

    @Override
    public int getNewListSize() {
        return newItems.size();
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        return oldItems.get(oldItemPosition).getUserId().equals(newItems.get(newItemPosition).getUserId());
    }

    /**
     * toString() is the JSON of every field.
     */
    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        return oldItems.get(oldItemPosition).toString().equals(newItems.get(newItemPosition).toString());
    }
}
