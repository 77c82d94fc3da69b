/*
 * Shows a non-cancelable, untitled progress dialog whose text is a plain string held in the
 * fragment's arguments. Because of that, setMessage can be called before the fragment is shown,
 * and the text survives recreation.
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

public class MessageProgressFragment extends BaseDialogFragment {

    /**
     * The empty bundle is created here so getMessage and setMessage never see null arguments.
     */
    public MessageProgressFragment() {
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
        // Reads the string stored by setMessage; with nothing stored, the label gets null.
        message.setText(getMessage());
        return view;
    }

    public String getMessage() {
        return getArguments().getString("message");
    }

    public void setMessage(String message) {
        getArguments().putString("message", message);
    }

}
