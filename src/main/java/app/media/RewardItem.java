package app.media;

/** What a rewarded ad grants. */
public class RewardItem {
}
