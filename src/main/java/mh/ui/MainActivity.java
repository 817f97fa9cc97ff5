/*
 * Passes the application context and the lua folder under the files directory to Kernel.init on
 * every activity creation.
 */
package mh.ui;

import android.app.Activity;
import android.os.Bundle;

import java.io.File;

import mh.core.Kernel;

/** 启动入口：交出平台上下文与脚本目录，让内核就绪。 */
public class MainActivity extends Activity {
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Kernel.init(getApplicationContext(), new File(getFilesDir(), "lua").getPath());
    }
}
