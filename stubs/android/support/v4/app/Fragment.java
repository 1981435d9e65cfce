// Compile-time stand-in for the old support library's Fragment: Glide 3's Glide.with overloads name it.
// The support library itself is not added: its resources would clash with AndroidX's in the one resource table.
package android.support.v4.app;

public class Fragment {
}
