package installer.xapk.xapkinstaller.ads;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import installer.xapk.xapkinstaller.R;

/**
 * Shown while an interstitial ad loads; the screens dismiss it when the load ends.
 */
public class AdLoadingDialog extends DialogFragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_ad_loading, container, false);
    }
}
