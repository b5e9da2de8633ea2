/*
 * Offers uploadQuestData for a rally ID; its body is empty, so calling it has no effect.
 */
package hu.welbetix.legendrally.utils;

public class UploadManager {
    public void uploadQuestData(Integer rallyID){}
}
