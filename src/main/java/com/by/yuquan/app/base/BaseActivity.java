package com.by.yuquan.app.base;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Unbinder;

import com.by.yuquan.app.R;

/**
 * The app's pages: each has its own title bar, and unbinds its views when destroyed.
 */
public abstract class BaseActivity extends Activity implements View.OnClickListener {
    protected Unbinder unbinder;

    public void setTitleName(String name) {
        TextView title = findViewById(R.id.title_name);
        if (title != null) title.setText(name);
    }

    /** Shows text from any thread, since the services answer on their own thread. */
    protected void toast(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(BaseActivity.this, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onDestroy() {
        if (unbinder != null) unbinder.unbind();
        super.onDestroy();
    }
}
