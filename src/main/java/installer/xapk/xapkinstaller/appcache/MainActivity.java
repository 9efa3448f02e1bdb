/*
 * Activity that only sets the main_cache layout as its content when created.
 */
package installer.xapk.xapkinstaller.appcache;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import installer.xapk.xapkinstaller.R;

public class MainActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_cache);
    }
}
