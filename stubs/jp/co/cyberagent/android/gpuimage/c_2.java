// Stand-in for the GPUImage fork's GPUImageFilterGroup (obfuscated name c_2 as the app uses it): a list of filters
// handled as one; a(filter) adds one; init, destroy and sizes go to every member. Draws nothing.
package jp.co.cyberagent.android.gpuimage;

import java.util.ArrayList;
import java.util.List;

public class c_2 extends b_2 {
    private final List<b_2> filters = new ArrayList<>();

    public void a(b_2 filter) {
        if (filter != null) {
            filters.add(filter);
        }
    }

    @Override
    public void a() {
        super.a();
        for (b_2 f : filters) {
            f.a();
        }
    }

    @Override
    public void d() {
        for (b_2 f : filters) {
            f.d();
        }
        super.d();
    }

    @Override
    public void a(int width, int height) {
        super.a(width, height);
        for (b_2 f : filters) {
            f.a(width, height);
        }
    }
}
