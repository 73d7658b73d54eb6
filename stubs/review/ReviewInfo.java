// Stand-in for the Play Store's in-app review info: the handle of one requested review flow.
package review;

public class ReviewInfo {
}
