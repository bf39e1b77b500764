package auth;

/**
 * Marker interface for the activities where the user logs in or authenticates: notifications and
 * bulletins are not shown over them.
 */
public interface AuthHost {
}
