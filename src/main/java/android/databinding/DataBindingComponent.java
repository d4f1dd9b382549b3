package android.databinding;

/**
 * What the data binding compiler generates for an app: the holder of its instance binding
 * adapters. This app's bindings use static adapters only, so it declares none.
 */
public interface DataBindingComponent {
}
