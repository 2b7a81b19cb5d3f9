/**
 * Loads Animation resources by id into a Frame cache of 673 entries through one instance that
 * getInstance creates on first use. Callers queue ids with addResources and then call preload with
 * a growing percentage. The first preload after queuing sorts the ids, and each call loads entries
 * up to that share of the list, skipping -1 and ids already cached; the list is dropped once fully
 * consumed. getResource serves from the cache and loads on a miss. release empties the cache and
 * drops the instance, so the next getInstance builds a fresh one.
 */
public class AssetManager {

    private final int cacheSize;
    private int[] resourceIds;
    private int loadIndex;
    private Frame cache;

    private static AssetManager instance;
    private static Frame tempTable;

    public static AssetManager getInstance() {
        if (instance == null) {
            instance = new AssetManager();
        }
        return instance;
    }

    private AssetManager() {
        cacheSize = 673;
        loadIndex = 0;
        cache = new Frame(cacheSize);
    }

    public void addResources(int[] ids) {
        int[] combined;
        // With nothing queued, the caller's array becomes resourceIds itself, so the sort that
        // preload runs reorders that same array.
        if (resourceIds == null || resourceIds.length == 0) {
            combined = ids;
        } else {
            combined = new int[resourceIds.length + ids.length];
            for (int i = 0; i < resourceIds.length; i++) {
                combined[i] = resourceIds[i];
            }
            for (int i = 0; i < ids.length; i++) {
                combined[resourceIds.length + i] = ids[i];
            }
        }
        resourceIds = combined;
        // Going back to 0 makes the next preload sort the combined list and start again from its
        // first id.
        loadIndex = 0;
    }

    public void sortResources() {
        for (int i = resourceIds.length - 1; i > 0; i--) {
            for (int idx = 0; idx < i; idx++) {
                if (resourceIds[idx] > resourceIds[idx + 1]) {
                    int swap = resourceIds[idx + 1];
                    resourceIds[idx + 1] = resourceIds[idx];
                    resourceIds[idx] = swap;
                }
            }
        }
    }

    public void preload(int percent) {
        if (resourceIds == null) {
            return;
        }
        if (loadIndex == 0) {
            sortResources();
        }
        // limit is how many ids the percentage covers, with the percentage capped at 100; with 7
        // ids and percent 50 it is 350 / 100 = 3, so indices 0 to 2 get loaded.
        int limit = (IntMath.min(100, percent) * resourceIds.length) / 100;
        while (loadIndex < limit) {
            if (resourceIds[loadIndex] != -1) {
                loadResource(resourceIds[loadIndex]);
            }
            loadIndex++;
        }
        if (loadIndex >= resourceIds.length) {
            resourceIds = null;
        }
    }

    private void loadResource(int resourceId) {
        if (resourceId == -1) {
            return;
        }
        // release sets cache to null, so a later load rebuilds it here.
        if (cache == null) {
            cache = new Frame(cacheSize);
        }
        if (cache.get(resourceId) != null) {
            return;
        }
        Animation resource = new Animation(IntMath.readData(resourceId, true));
        cache.put(resourceId, resource);
    }

    public Animation getResource(int resourceId) {
        if (resourceId == -1) {
            return null;
        }
        Animation resource = null;
        try {
            resource = (Animation) cache.get(resourceId);
        } catch (Exception ex) {
            System.err.println(new StringBuffer().append("no object is present in cache for rid").append(resourceId).toString());
            ex.printStackTrace();
        }
        if (resource == null) {
            loadResource(resourceId);
            resource = (Animation) cache.get(resourceId);
        }
        return resource;
    }

    public void release() {
        cache.clear(true);
        cache = null;
        resourceIds = null;
        instance = null;
    }

    static {
        tempTable = new Frame(101);
    }
}
