/*
 * Lists entries with a restore button and a delete button on each row. ids sets the row count, and
 * messages must have an entry at every position of ids. Both buttons carry the row's ID as their
 * tag and share one callback. The callback tells them apart by view ID and reads the tag to know
 * which entry was chosen.
 */
package com.syviza.beerfree;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

public class RestoreAdapter extends ArrayAdapter<String> {

    private static final String TAG = RestoreAdapter.class.getName();
    private Context mContext;
    ArrayList<String> mIds;
    ArrayList<String> mMessages;
    private View.OnClickListener callbackListener;

    public RestoreAdapter(Context context,
                          ArrayList<String> ids,
                          ArrayList<String> messages,
                          View.OnClickListener callback){
        // Resource 0 is passed because getView inflates row_restore itself.
        super(context, 0, ids);

        mContext = context;
        mIds = ids;
        mMessages = messages;
        callbackListener = callback;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        String id = mIds.get( position );
        String message = mMessages.get( position );

        // Get existing view if possible.
        View view = convertView;

        // Check if an existing view is being reused, otherwise inflate the view
        if ( view == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            view = inflater.inflate(R.layout.row_restore, parent, false);
        }

        // Get message.
        TextView title = (TextView) view.findViewById(R.id.title);
        title.setText(message);

        // Setup restore button.
        Button restoreBtn = (Button) view.findViewById(R.id.restore);
        // The tag is set again on every bind, so a reused row carries the ID of its current
        // position.
        restoreBtn.setTag( id );
        restoreBtn.setOnClickListener( callbackListener );

        // Setup delete button.
        Button deleteBtn = (Button) view.findViewById(R.id.delete);
        deleteBtn.setTag( id );
        deleteBtn.setOnClickListener( callbackListener );

        // Return the completed view to render
        return view;
    }

}
