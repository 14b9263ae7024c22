package androidx.databinding;

/**
 * The component interface that the data-binding compiler generates in each app that uses data
 * binding, and that the runtime's DataBinderMapper takes. No binding adapter here is an instance
 * method, so it has no members.
 */
public interface DataBindingComponent {
}
