package ru.evrito.app;

final class NotificationCommandState {
    private NotificationCommandState() {}

    /**
     * An equal revision is accepted; once revoked, only another revocation is accepted.
     */
    static boolean shouldAccept(long currentRevision, boolean currentRevoked, long revision, boolean revoked) {
        if (revision < currentRevision) {
            return false;
        }
        // Отзыв в текущей или более новой ревизии заканчивает жизненный цикл.
        return !currentRevoked || revoked;
    }

    static boolean shouldAcceptInitial(
        long currentRevision,
        boolean currentRevoked,
        long revision,
        boolean activeBeforeShow
    ) {
        if (currentRevoked) {
            return false;
        }
        // An equal revision passes only while that notification is still shown.
        return revision > currentRevision || (revision == currentRevision && activeBeforeShow);
    }

    static boolean shouldAcceptUpdate(long currentRevision, boolean currentRevoked, long revision) {
        // An equal revision is accepted as an update.
        return !currentRevoked && revision >= currentRevision;
    }
}
