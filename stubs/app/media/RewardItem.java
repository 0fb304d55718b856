// Stand-in for the ad network's reward item.
package app.media;

/** What a rewarded ad grants. */
public class RewardItem {
}
