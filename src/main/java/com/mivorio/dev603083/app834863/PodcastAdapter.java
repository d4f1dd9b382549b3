/*
 * Shows a Playlist as rows with each item's title, description and a status line built from a
 * CacheSource, and sets the current item's title in bold. Row taps and long presses pass the
 * holder's adapter position to the two callbacks given in the constructor, so the activity decides
 * what opening an episode or filling a menu means. setPlaylist and setCacheSource swap the shared
 * sources and redraw every row.
 */
package com.mivorio.dev603083.app834863;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The podcast list: one row per playlist item with its title, description and cache state or
 * saved position. A tap opens the episode; a long press shows the row's context menu, which the
 * ContextMenuBuilder fills.
 */
public class PodcastAdapter extends RecyclerView.Adapter<PodcastAdapter.ViewHolder>
{
    /**
     * openEpisode receives the adapter position at the moment of the tap, which can be
     * RecyclerView.NO_POSITION (-1) while the row is being removed or rebound.
     */
    public interface OnTrackClickListener
    {
        void openEpisode(int position);
    }

    /**
     * menuItemIndex is the row's adapter position, not a menu item id.
     */
    public interface ContextMenuBuilder
    {
        void populateContextMenu(ContextMenu menu, int menuItemIndex);
    }

    static class ViewHolder extends RecyclerView.ViewHolder
    {
        final TextView title;
        final TextView description;
        final TextView status;

        ViewHolder(View view)
        {
            super(view);
            title = view.findViewById(R.id.podcast_item_title);
            description = view.findViewById(R.id.podcast_item_description);
            status = view.findViewById(R.id.podcast_item_status);
        }
    }

    private final Context context;
    private final OnTrackClickListener clickListener;
    private final ContextMenuBuilder menuBuilder;
    /**
     * May be null, and getItemCount then reports zero rows, so onBindViewHolder is never reached
     * without a playlist.
     */
    private Playlist playlist;
    private CacheSource cacheSource;

    public PodcastAdapter(Context context, OnTrackClickListener clickListener, ContextMenuBuilder menuBuilder, Playlist playlist, CacheSource cacheSource)
    {
        this.context = context;
        this.clickListener = clickListener;
        this.menuBuilder = menuBuilder;
        this.playlist = playlist;
        this.cacheSource = cacheSource;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public void setCacheSource(CacheSource cacheSource)
    {
        this.cacheSource = cacheSource;
        notifyDataSetChanged();
    }

    /** The playlist item shown at a position, or null. */
    public Object getItemAt(int position)
    {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount()
    {
        return (playlist != null) ? playlist.getSize() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.podcast_list_item, parent, false);
        // The listeners read the holder's position when they fire, not when they are created,
        // because a holder is reused for other rows.
        final ViewHolder holder = new ViewHolder(view);

        view.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public final void onClick(View v)
            {
                clickListener.openEpisode(holder.getAdapterPosition());
            }
        });

        // With a context menu listener, a long press shows the view's context menu, whose
        // selection reaches the activity's onContextItemSelected.
        view.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
        {
            @Override
            public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
            {
                menuBuilder.populateContextMenu(menu, holder.getAdapterPosition());
            }
        });

        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        AudioItem item = playlist.getItem(position);

        holder.title.setText(item.title);
        holder.title.setTypeface(null, playlist.isCurrent(position) ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);

        // Status stays empty without a cache source or an item uri, and an empty status hides the
        // view below.
        String status = "";
        if ((cacheSource != null) && (item.uri != null))
        {
            CacheItem.CacheState state = cacheSource.getState(item.uri);
            if ((state != null) && (state != CacheItem.CacheState.NONE))
            {
                status = state.getLabel(context);
            }

            // The saved position of a started episode, in milliseconds.
            int progress = cacheSource.getProgress(item.uri);
            if (progress > 0)
            {
                // With both parts present, the text is the cache label, " · ", then the formatted
                // position; with only a position, it is the position alone.
                status = (status.length() > 0) ? status + " \u00b7 " + TimeFormatter.format(progress) : TimeFormatter.format(progress);
            }
        }
        holder.status.setText(status);
        // GONE rather than INVISIBLE, so a row without status takes no space for it.
        holder.status.setVisibility((status.length() > 0) ? View.VISIBLE : View.GONE);
    }
}
