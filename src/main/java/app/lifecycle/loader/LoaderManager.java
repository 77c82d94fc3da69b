package app.lifecycle.loader;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ViewModelStoreOwner;

import java.io.FileDescriptor;
import java.io.PrintWriter;

public abstract class LoaderManager {

    /**
     * Creates a loader manager bound to the given owner's view model store.
     */
    public static <T extends LifecycleOwner & ViewModelStoreOwner> LoaderManager forOwner(T owner) {
       // The type bound makes the one owner supply both the lifecycle and the view model store.
       return new LoaderManagerImpl(owner, owner.getViewModelStore());
    }

    @Deprecated
    public abstract void dump(String prefix, FileDescriptor fd,
        PrintWriter writer, String[] args);

    public abstract void release();
}
