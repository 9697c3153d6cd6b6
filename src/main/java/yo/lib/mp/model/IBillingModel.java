package yo.lib.mp.model;

import rs.lib.mp.event.Signal;

/**
 * The user's purchases as the licence manager reads them: the unlimited subscription and the
 * unlock for people who can't pay.
 */
public interface IBillingModel {
    Signal<Object> getOnSubscriptionChange();

    void setOnSubscriptionChange(Signal<Object> value);

    boolean getHasUserTriedIntroductorySubscription();

    void setHasUserTriedIntroductorySubscription(boolean value);

    boolean isUnlimitedSubscribed();

    void setUnlimitedSubscribed(boolean value);

    boolean isUnlockedForPeople();

    void setUnlockedForPeople(boolean value);
}
