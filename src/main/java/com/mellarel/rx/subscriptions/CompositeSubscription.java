package com.mellarel.rx.subscriptions;

import com.mellarel.rx.Subscription;
import com.mellarel.rx.exceptions.Exceptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Subscription that can contain multiple other {@link Subscription}s and unsubscribe them all at once.
 */
public final class CompositeSubscription implements Subscription {
    /**
     * Once set to true this flag never goes back to false, so reading it without the lock is a
     * valid fast path. Every path that changes state rechecks it under the lock.
     */
    private volatile boolean unsubscribed;

    // Lazily created when needed under the `synchronized` block.
    // All access to this field must be synchronized on `this` object.
    private Set<Subscription> subscriptions;

    public CompositeSubscription() {
    }

    /**
     * Construct a new {@link CompositeSubscription} from each of the given {@link Subscription}s.
     *
     * @param subscriptions see {@link #addAll(Subscription...)}
     */
    public CompositeSubscription(Subscription... subscriptions) {
        // A Set ensures each Subscription is held, and so unsubscribed, only once.
        this.subscriptions = new HashSet<>(Arrays.asList(subscriptions));
    }

    /**
     * @return True if this CompositeSubscription has been unsubscribed, false otherwise.
     */
    @Override public boolean isUnsubscribed() {
        return unsubscribed;
    }

    /**
     * Add a new {@link Subscription} to this {@link CompositeSubscription}.
     * <p>
     * If the {@link CompositeSubscription} is unsubscribed, subsequent {@link Subscription}s will be unsubscribed when
     * they are added.
     * <p>
     * It is allowable to re-add a {@link Subscription} that has been removed from the same {@link
     * CompositeSubscription}, it <em>can not</em> be added twice.
     *
     * @param subscription
     *        the {@link Subscription} to add
     */
    public void add(Subscription subscription) {
        // A subscription that is already unsubscribed is dropped without being stored or touched.
        if (subscription.isUnsubscribed()) {
            return;
        }
        // The volatile check skips the lock once unsubscribed. The check is repeated inside the
        // lock because unsubscribe() may run between the two checks.
        if (!unsubscribed) {
            synchronized (this) {
                if (!unsubscribed) {
                    if (subscriptions == null) {
                        subscriptions = new HashSet<>(4);
                    }
                    subscriptions.add(subscription);
                    return;
                }
            }
        }
        // Reached only when this composite is unsubscribed. The subscription is unsubscribed at
        // once rather than being held.
        subscription.unsubscribe();
    }

    /**
     * Add multiple {@link Subscription}s to this {@link CompositeSubscription}.
     * <p>
     * If the {@link CompositeSubscription} is unsubscribed, subsequent {@link Subscription}s will be unsubscribed when
     * they are added.
     * <p>
     * It is allowable to add a {@link Subscription} that has been previously added, though the operation is
     * idempotent, i.e. duplicate subscriptions are only added once.
     *
     * @param subscriptions
     *        the {@link Subscription}s to add
     */
    public void addAll(Subscription... subscriptions) {
        if (!unsubscribed) {
            synchronized (this) {
                if (!unsubscribed) {
                    if (this.subscriptions == null) {
                        // The set is sized to the batch when it has not been created yet.
                        this.subscriptions = new HashSet<>(subscriptions.length);
                    }
                    for (Subscription s : subscriptions) {
                        // Entries that are already unsubscribed are skipped, as in add().
                        if (!s.isUnsubscribed()) {
                            this.subscriptions.add(s);
                        }
                    }
                    return;
                }
            }
        }
        // Reached only when unsubscribed. Every entry is unsubscribed, including entries that
        // already were.
        for (Subscription s : subscriptions) {
            s.unsubscribe();
        }
    }

    /**
     * Remove and unsubscribe the given {@link Subscription} from this {@link CompositeSubscription}.
     *
     * @param subscription
     *        the {@link Subscription} to remove
     */
    public void remove(Subscription subscription) {
        if (unsubscribed) {
            return;
        }
        boolean unsubscribe;
        synchronized (this) {
            if (unsubscribed || subscriptions == null) {
                return;
            }
            // Only a subscription this composite actually held gets unsubscribed. The call is made
            // outside the lock so the lock is never held while calling out.
            unsubscribe = subscriptions.remove(subscription);
        }
        if (unsubscribe) {
            subscription.unsubscribe();
        }
    }

    /**
     * Unsubscribe any subscriptions that are currently part of this {@link CompositeSubscription} and remove them from
     * the {@link CompositeSubscription} so that the {@link CompositeSubscription} is empty and able to manage new
     * subscriptions.
     */
    public void clear() {
        if (unsubscribed) {
            return;
        }
        Set<Subscription> toUnsubscribe;
        synchronized (this) {
            if (unsubscribed || subscriptions == null) {
                return;
            }
            // The set is detached under the lock and unsubscribed outside it. The unsubscribed
            // flag stays false, so later adds are still accepted and stored.
            toUnsubscribe = subscriptions;
            subscriptions = null;
        }
        unsubscribeFromAll(toUnsubscribe);
    }

    /**
     * Unsubscribes from all {@link Subscription}s in this {@link CompositeSubscription} and marks it as
     * unsubscribed.
     */
    @Override
    public void unsubscribe() {
        if (unsubscribed) {
            return;
        }
        Set<Subscription> toUnsubscribe;
        synchronized (this) {
            if (unsubscribed) {
                return;
            }
            unsubscribed = true;
            toUnsubscribe = subscriptions;
            // null out to clear the state
            this.subscriptions = null;
        }
        unsubscribeFromAll(toUnsubscribe);
    }

    /**
     * Every subscription is unsubscribed even if earlier ones throw. The collected errors are
     * rethrown through Exceptions.throwIfAny after the loop. A null set, meaning nothing was ever
     * added, is a no-op.
     */
    private static void unsubscribeFromAll(Collection<Subscription> subscriptions) {
        if (subscriptions == null) {
            return;
        }
        List<Throwable> es = null;
        for (Subscription s : subscriptions) {
            try {
                s.unsubscribe();
            } catch (Throwable e) {
                if (es == null) {
                    es = new ArrayList<>();
                }
                es.add(e);
            }
        }
        Exceptions.throwIfAny(es);
    }

    /**
     * @return {@code true} if this composite subscription has any subscriptions
     */
    public boolean hasSubscriptions() {
        if (!unsubscribed) {
            synchronized (this) {
                // Rechecked under the lock, since unsubscribe() may have nulled the set after the
                // first check.
                return !unsubscribed && subscriptions != null && !subscriptions.isEmpty();
            }
        }
        return false;
    }
}
