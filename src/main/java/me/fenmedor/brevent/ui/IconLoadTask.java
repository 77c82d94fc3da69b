/*
 * Loads a row's app icon off the main thread and shows it on the row's icon view. The task is
 * started with the application and then the OpsViewHolder as its two params.
 */
package me.fenmedor.brevent.ui;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.View;

import me.fenmedor.brevent.R;
import me.fenmedor.parcel.IconLoader;

public class IconLoadTask extends AsyncTask<Object, Void, OpsViewHolder> {

    @Override
    protected OpsViewHolder doInBackground(Object... params) {
        BreventBaseApplication application = (BreventBaseApplication) params[0];
        OpsViewHolder holder = (OpsViewHolder) params[1];
        if (!isCancelled()) {
            holder.icon = IconLoader.loadIcon(application, holder.packageName);
        }
        return holder;
    }

    @Override
    protected void onPostExecute(OpsViewHolder holder) {
        // iconTask is cleared before the cancel check, so a cancelled task still frees the holder
        // but leaves the icon view untouched.
        holder.iconTask = null;
        if (isCancelled()) {
            return;
        }
        if (IconLoader.useDefaultIcon(holder.packageName)) {
            holder.iconView.setImageResource(R.mipmap.con);
        } else {
            Drawable icon = holder.icon;
            if (icon != null) {
                holder.iconView.setImageDrawable(icon);
                holder.icon = null;
            }
        }
        holder.iconView.setVisibility(View.VISIBLE);
    }
}
