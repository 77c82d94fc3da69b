/*
 * Shows a non-cancelable, untitled progress dialog whose text comes from a string resource id kept
 * in the fragment's arguments. Because of that, it can be set before showing and survives
 * recreation.
 */
package me.fenmedor.brevent.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import me.fenmedor.brevent.R;

public class ProgressDialogFragment extends BaseDialogFragment {

    public ProgressDialogFragment() {
        setArguments(new Bundle());
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(false);
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle bundle) {
        View view = inflater.inflate(R.layout.fragment_progress, container);
        TextView message = view.findViewById(R.id.message);
        // Expects setMessage to have stored a resource id before the view is built.
        message.setText(getArguments().getInt("message"));
        return view;
    }

    public int getMessage() {
        return getArguments().getInt("message");
    }

    /**
     * messageId must be a string resource id, since it is passed to setText.
     */
    public void setMessage(int messageId) {
        getArguments().putInt("message", messageId);
    }

}
