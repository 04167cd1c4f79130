package com.js.kamobil.util;

import com.garteren.android.map.geometry.Point;
import com.garteren.android.map.util.CoordUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * A {@link QuadTree} can store elements. Each element gets a z, x and y coordinate
 * on addition (or more accurately, by marking a quad with z,x/y and then adding
 * the element there). The data structure allows for fast retrieval and sparse
 * memory usage.
 * <p>
 * Do not modify the tree during a walk.
 */
public class QuadTree<T> {
    /**
     * A {@link QuadTreeCallback} is called during a tree walk.
     */
    public interface QuadTreeCallback<T> {
        /**
         * Called for each element during a tree walk.
         * @param element an element to be handled, as submitted to addElement/addElementSU/addElementNorm
         * @param z z coordinate of the element
         * @param x x coordinate of the element
         * @param y y coordinate of the element
         */
        public void handleElement(T element, int z, int x, int y);
    }

    /**
     * Add an element at a coordinate. This calls addElementNorm internally. Please
     * be aware of the strange definition of the y axis of smart units.
     * @param element element to be added
     * @param pt location of the element in smart units
     * @param maxZ maximum z for the element
     */
    public void addElementSU(T element, Point pt, int maxZ) {
        // The y axis is flipped, so the largest smart-unit y maps to normalized 0.
        addElementNorm(element, pt.x / CoordUtil.SMART_MAX_X, 1.0 - pt.y / CoordUtil.SMART_MAX_Y, maxZ);
    }

    /**
     * Add an element over a coordinate interval. See also addElementSUList(). This calls
     * addElementNorm internally. Please be aware of the strange definition of the y axis
     * of smart units.
     * @param element element to be added
     * @param xMin xMin point in SUs
     * @param xMax xMax point in SUs
     * @param yMin yMin point in SUs
     * @param yMax yMax point in SUs
     * @param maxZ maximum z for the element
     */
    public void addElementSU(T element, double xMin, double xMax, double yMin, double yMax, int maxZ) {
        // Flipping y makes the normalized yMin the larger value. The range overload does not
        // depend on bound order.
        addElementNorm(element, xMin / CoordUtil.SMART_MAX_X, xMax / CoordUtil.SMART_MAX_X, 1.0 - yMin / CoordUtil.SMART_MAX_Y, 1.0 - yMax / CoordUtil.SMART_MAX_Y, maxZ);
    }

    /**
     * Add an element over the bounding box of a list of points. This calls addElementNorm
     * internally. An empty list adds the element over the whole normalized area.
     * @param element the element
     * @param pts points in smart units
     * @param maxZ maximum zoom level (zoom level of the map tile)
     */
    public void addElementSUList(T element, List<Point> pts, int maxZ) {
        boolean first = true;
        // These defaults apply only to an empty list. The range 0 to 1 straddles the first
        // midline, so the element lands at the root.
        double xMin = 0.0, xMax = 1.0, yMin = 0.0, yMax = 1.0;
        for (Point pt: pts) {
            if (first) {
                first = false;
                xMin = xMax = pt.x;
                yMin = yMax = pt.y;
            } else {
                // else-if is enough because min never exceeds max, so a point cannot be both below
                // min and above max.
                if (pt.x < xMin) {
                    xMin = pt.x;
                } else if (pt.x > xMax) {
                    xMax = pt.x;
                }
                if (pt.y < yMin) {
                    yMin = pt.y;
                } else if (pt.y > yMax) {
                    yMax = pt.y;
                }
            }
        }
        // Only measured bounds are scaled; the defaults are already normalized.
        if (!first) {
            xMin /= CoordUtil.SMART_MAX_X;
            xMax /= CoordUtil.SMART_MAX_X;
            yMin = 1.0 - yMin / CoordUtil.SMART_MAX_Y;
            yMax = 1.0 - yMax / CoordUtil.SMART_MAX_Y;
        }
        addElementNorm(element, xMin, xMax, yMin, yMax, maxZ);
    }

    /**
     * Walk the tree for a given zoom level, area and border. Unlike the other walk method, the coordinates define
     * inner limits.
     * @param z zoom level (map tiles, all elements from upper zoom levels are included)
     * @param xMin x minimum (map tiles at zoom level z)
     * @param xMax x maximum
     * @param yMin y minimum
     * @param yMax y maximum
     * @param zoomDeltaForBorder border (difference between zoom levels) where elements for zoom levels below z will be shown
     * @param callback callback per element
     */
    public void walk(int z, int xMin, int xMax, int yMin, int yMax, int zoomDeltaForBorder, QuadTreeCallback<T> callback) {
        // A negative delta leaves the area as given, with no border.
        if (zoomDeltaForBorder >= 0) {
            z += zoomDeltaForBorder;
            int t = 1<<zoomDeltaForBorder;
            // The area is scaled to the deeper level and widened by one tile on each side.
            // Example: z=10, x 5..6, delta 2 gives z=12, x 19..28, where tiles 20..27 cover the
            // original two.
            xMin = xMin * t - 1;
            xMax = (xMax + 1) * t;
            yMin = yMin * t - 1;
            yMax = (yMax + 1) * t;
        }
        // Limits reaching outside the tile grid, as the border does at its edges, are clipped to it.
        int last = (1 << z) - 1;
        xMin = Math.max(0, xMin);
        yMin = Math.max(0, yMin);
        xMax = Math.min(last, xMax);
        yMax = Math.min(last, yMax);
        if (xMin > xMax || yMin > yMax) {
            return;
        }
        walk(z, xMin, xMax, yMin, yMax, callback);
    }

    /**
     * Walk the tree for a given zoom level and area. This calls walk().
     * @param z zoom level
     * @param xMin x minimum
     * @param xMax x maximum
     * @param yMin y minimum
     * @param yMax y maximum
     * @param callback callback per element
     */
    public void walk(int z, int xMin, int xMax, int yMin, int yMax, QuadTreeCallback<T> callback) {
        walk(z, xMin, xMax, yMin, yMax, 0, 0, 0, callback);
    }

    private void walk(int z, int xMin, int xMax, int yMin, int yMax, int nowZ, int nowX, int nowY, QuadTreeCallback<T> callback) {
        // Elements of every node along the path are reported, so coarser levels are included. The
        // callback gets the address of the node holding the element, not the queried tile.
        if (mElements != null) {
            for (T element: mElements) {
                callback.handleElement(element, nowZ, nowX, nowY);
            }
        }
        // z is the remaining depth below this node, and the limits are tile indices local to this
        // node at that depth. Each half is clipped to 0..zh-1 and shifted, so each child sees its
        // own local range. Example: z=2, x 1..2 gives zh=2; the left children get x 1..1 and the
        // right children get x 0..0.
        if (z > 0) {
            int t = z - 1;
            int zh = 1<<t;
            if (xMin < zh) {
                if ((yMin < zh) && (mChild00 != null)) {
                    mChild00.walk(t, xMin, Math.min(xMax, zh - 1), yMin, Math.min(yMax, zh - 1), nowZ + 1, nowX<<1, nowY<<1, callback);
                }
                if ((yMax >= zh) && (mChild01 != null)) {
                    mChild01.walk(t, xMin, Math.min(xMax, zh - 1), Math.max(yMin, zh) - zh, yMax - zh, nowZ + 1, nowX<<1, (nowY<<1) + 1, callback);
                }
            }
            if (xMax >= zh) {
                if ((yMin < zh) && (mChild10 != null)) {
                    mChild10.walk(t, Math.max(xMin, zh) - zh, xMax - zh, yMin, Math.min(yMax, zh - 1), nowZ + 1, (nowX<<1) + 1, nowY<<1, callback);
                }
                if ((yMax >= zh) && (mChild11 != null)) {
                    mChild11.walk(t, Math.max(xMin, zh) - zh, xMax - zh, Math.max(yMin, zh) - zh, yMax - zh, nowZ + 1, (nowX<<1) + 1, (nowY<<1) + 1, callback);
                }
            }
        } else {
            // At the target depth the range must have narrowed to this single tile. This throws
            // when the original limits reach outside 0 to 2^z - 1 and a node exists there.
            if ((xMin != 0) || (xMax != 0) || (yMin != 0) || (yMax != 0)) {
                throw new IllegalStateException("Bad tree walk");
            }
            // Below the target depth the whole subtree is reported without clipping.
            if (mChild00 != null) {
                mChild00.walk(0, 0, 0, 0, 0, nowZ + 1, nowX<<1, nowY<<1, callback);
            }
            if (mChild01 != null) {
                mChild01.walk(0, 0, 0, 0, 0, nowZ + 1, nowX<<1, (nowY<<1) + 1, callback);
            }
            if (mChild10 != null) {
                mChild10.walk(0, 0, 0, 0, 0, nowZ + 1, (nowX<<1) + 1, nowY<<1, callback);
            }
            if (mChild11 != null) {
                mChild11.walk(0, 0, 0, 0, 0, nowZ + 1, (nowX<<1) + 1, (nowY<<1) + 1, callback);
            }
        }
    }

    /**
     * Add an element described by coordinates: maximum zoom level z, x and y coordinates
     * @param element element to be added
     * @param z maximum zoom level
     * @param x x coordinate
     * @param y y coordinate
     */
    public void addElement(T element, int z, int x, int y) {
        QuadTree<T> now = this;
        // Each step takes the top remaining bit of x and y to pick a child, then strips it.
        // Example: z=2, x=3, y=1 goes to child 10, then to child 11, and ends at node 2/3/1.
        // Values outside 0 to 2^z - 1 are not rejected; they only steer toward an edge child.
        while (z > 0) {
            z--;
            int t = 1<<z;
            if (x < t) {
                if (y < t) {
                    if (now.mChild00 == null) {
                        now.mChild00 = new QuadTree<>();
                    }
                    now = now.mChild00;
                } else {
                    y -= t;
                    if (now.mChild01 == null) {
                        now.mChild01 = new QuadTree<>();
                    }
                    now = now.mChild01;
                }
            } else {
                x -= t;
                if (y < t) {
                    if (now.mChild10 == null) {
                        now.mChild10 = new QuadTree<>();
                    }
                    now = now.mChild10;
                } else {
                    y -= t;
                    if (now.mChild11 == null) {
                        now.mChild11 = new QuadTree<>();
                    }
                    now = now.mChild11;
                }
            }
        }
        // Lists are created lazily, so an empty node costs only its child references.
        if (now.mElements == null) {
            now.mElements = new ArrayList<>();
        }
        now.mElements.add(element);
    }

    /**
     * Add an element to the tree. The element will reside on maximum zoom level z. Normalized is:
     * 0 &lt;= x &lt; 1, 0 &lt;= y &lt; 1
     * @param element element to be added
     * @param xNorm x normalized
     * @param yNorm y normalized
     * @param maxZ maximum zoom level
     */
    private void addElementNorm(T element, double xNorm, double yNorm, int maxZ) {
        QuadTree<T> now = this;
        while (maxZ > 0) {
            maxZ--;
            // Doubling moves the next binary digit above the point. A digit of 1 picks the upper
            // half and is then removed. Example: xNorm 0.7 with maxZ 2 gives 1.4 (right, 0.4),
            // then 0.8 (left), which is tile x 2.
            xNorm *= 2.0;
            yNorm *= 2.0;
            if (xNorm < 1.0) {
                if (yNorm < 1.0) {
                    if (now.mChild00 == null) {
                        now.mChild00 = new QuadTree<>();
                    }
                    now = now.mChild00;
                } else {
                    --yNorm;
                    if (now.mChild01 == null) {
                        now.mChild01 = new QuadTree<>();
                    }
                    now = now.mChild01;
                }
            } else {
                --xNorm;
                if (yNorm < 1.0) {
                    if (now.mChild10 == null) {
                        now.mChild10 = new QuadTree<>();
                    }
                    now = now.mChild10;
                } else {
                    --yNorm;
                    if (now.mChild11 == null) {
                        now.mChild11 = new QuadTree<>();
                    }
                    now = now.mChild11;
                }
            }
        }
        if (now.mElements == null) {
            now.mElements = new ArrayList<>();
        }
        now.mElements.add(element);
    }

    /**
     * Add an element to the tree. The element will reside on maximum zoom level z. Normalized is:
     * 0 &lt;= x &lt; 1, 0 &lt;= y &lt; 1.
     * @param element element to be added
     * @param xMinNorm xMin normalized
     * @param xMaxNorm xMax normalized
     * @param yMinNorm yMin normalized
     * @param yMaxNorm yMax normalized
     * @param maxZ maximum zoom level
     */
    private void addElementNorm(T element, double xMinNorm, double xMaxNorm, double yMinNorm, double yMaxNorm, int maxZ) {
        QuadTree<T> now = this;
        while (maxZ > 0) {
            maxZ--;
            boolean left = true, right = true, top = true, bottom = true;
            xMinNorm *= 2.0;
            xMaxNorm *= 2.0;
            yMinNorm *= 2.0;
            yMaxNorm *= 2.0;
            // Each bound is doubled and tested against the midline. The element goes down one
            // level only if both bounds fall in the same half; otherwise a flag is cleared for
            // each side that is hit and the loop stops. Min and max are tested alike, so bounds
            // swapped by the flipped y axis still work. A bound at exactly 1.0 clears neither
            // side, so the other bound alone decides.
            if (xMinNorm < 1.0) {
                right = false;
            } else if (xMinNorm > 1.0) {
                left = false;
                xMinNorm -= 1.0;
            }
            if (xMaxNorm < 1.0) {
                right = false;
            } else if (xMaxNorm > 1.0) {
                left = false;
                xMaxNorm -= 1.0;
            }
            if (yMinNorm < 1.0) {
                bottom = false;
            } else if (yMinNorm > 1.0) {
                top = false;
                yMinNorm -= 1.0;
            }
            if (yMaxNorm < 1.0) {
                bottom = false;
            } else if (yMaxNorm > 1.0) {
                top = false;
                yMaxNorm -= 1.0;
            }
            if (left) {
                if (top) {
                    if (now.mChild00 == null) {
                        now.mChild00 = new QuadTree<>();
                    }
                    now = now.mChild00;
                } else if (bottom) {
                    if (now.mChild01 == null) {
                        now.mChild01 = new QuadTree<>();
                    }
                    now = now.mChild01;
                } else {
                    // The interval straddles the midline, so the element stays at this node. Nodes
                    // created on the way down are kept.
                    break;
                }
            } else if (right) {
                if (top) {
                    if (now.mChild10 == null) {
                        now.mChild10 = new QuadTree<>();
                    }
                    now = now.mChild10;
                } else if (bottom) {
                    if (now.mChild11 == null) {
                        now.mChild11 = new QuadTree<>();
                    }
                    now = now.mChild11;
                } else {
                    break;
                }
            } else {
                break;
            }
        }
        if (now.mElements == null) {
            now.mElements = new ArrayList<>();
        }
        now.mElements.add(element);
    }

    /**
     * Dump the complete tree.
     */
    public void dump() {
        dump(0, 0, 0);
    }

    private void dump(int z, int x, int y) {
        if (mElements != null) {
            // Node addresses follow the same numbering that the walk passes to the callback.
            System.out.println("" + z + "/" + x + "/" + y + ": " + mElements.size() + " elements");
        }
        if (mChild00 != null) {
            mChild00.dump(z + 1, x*2, y*2);
        }
        if (mChild01 != null) {
            mChild01.dump(z + 1, x*2, y*2 + 1);
        }
        if (mChild10 != null) {
            mChild10.dump(z + 1, x*2 + 1, y*2);
        }
        if (mChild11 != null) {
            mChild11.dump(z + 1, x*2 + 1, y*2 + 1);
        }
    }

    /**
     * Count all elements in the tree.
     * @return number of elements
     */
    public int countElements() {
        int result = 0;
        if (mElements != null) {
            result = mElements.size();
        }
        if (mChild00 != null) {
            result += mChild00.countElements();
        }
        if (mChild01 != null) {
            result += mChild01.countElements();
        }
        if (mChild10 != null) {
            result += mChild10.countElements();
        }
        if (mChild11 != null) {
            result += mChild11.countElements();
        }
        return result;
    }

    /**
     * Check if the tree is totally empty.
     * @return true if the tree is empty
     */
    public boolean isEmpty() {
        // No method removes elements or nodes, and every add ends by storing an element. Any
        // existing child therefore has an element somewhere below it.
        return (mElements == null) && (mChild00 == null) && (mChild01 == null) && (mChild10 == null) && (mChild11 == null);
    }

    /**
     * Clone the structure of the quad tree. Each node gets its own copy of the element list,
     * holding the same elements.
     * @return clone of the quad tree structure
     */
    public QuadTree<T> cloneStructure() {
        QuadTree<T> result = new QuadTree<>();
        if (mElements != null) {
            // Each node gets a new list, so adding to the clone leaves the original untouched. The
            // elements themselves are shared.
            result.mElements = new ArrayList<>(mElements);
        }
        if (mChild00 != null) {
            result.mChild00 = mChild00.cloneStructure();
        }
        if (mChild01 != null) {
            result.mChild01 = mChild01.cloneStructure();
        }
        if (mChild10 != null) {
            result.mChild10 = mChild10.cloneStructure();
        }
        if (mChild11 != null) {
            result.mChild11 = mChild11.cloneStructure();
        }
        return result;
    }

    /**
     * Child names give the x half, then the y half. 0 is the lower half of the local range and 1
     * the upper, as chosen by x < t and y < t when adding.
     */
    private QuadTree<T> mChild00, mChild01, mChild10, mChild11;
    private List<T> mElements;
}
