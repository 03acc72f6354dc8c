// Stand-in for a filter of the GPUImage fork (obfuscated name d as the app uses it; the "helper" filter that the
// Magic video views add to their group): draws nothing.
package jp.co.cyberagent.android.gpuimage;

public class d extends b_2 {
}
