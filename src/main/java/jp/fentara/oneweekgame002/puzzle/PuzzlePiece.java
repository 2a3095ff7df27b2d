/*
 * Holds one draggable puzzle piece: its bitmap, top-left position, rotation angle and pivot, plus
 * the touch state that tells a tap from a drag. A caller sets target, targetAngle or targetPivot
 * and then calls advance once per frame. Each call steps the angle, position and pivot toward
 * those targets by the given speed and reports whether anything changed. getPosition, getSize and
 * contains give the on-screen box, with width and height swapped while rotated. setX and setY
 * write a position back through the same rotation. onPressed, hasDragged and onReleased form the
 * touch sequence.
 */
package jp.fentara.oneweekgame002.puzzle;

import android.graphics.Bitmap;
import android.graphics.Point;

public class PuzzlePiece {
    public Bitmap bitmap = null;

    public Point position = null;
    public Point target = null;
    public Point origin = null;

    public Point targetPivot = null;
    public Point pivot = null;

    public int group = 0;

    public float angle = 0f;
    public float targetAngle = 0f;

    public boolean rotated = false;

    public int slot = -1;

    /**
     * Starts true and is set back to true by onPressed; hasDragged clears it once the pointer has
     * moved far enough.
     */
    public boolean isTapping = true;
    public Point pressPoint = null;

    public boolean moving = false;

    public void recycleBitmap() {
        // The field is nulled after recycling, so a second call does nothing.
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }

    /**
     * Returns true when this call changed the angle, position or pivot. A call that changes
     * nothing also clears target and targetPivot, so the piece stays still until new targets are
     * set.
     */
    public boolean advance(int speed) {
        boolean result = false;
        int dx = 0;
        int dy = 0;

        if (angle != targetAngle) {
            // Steps by speed and clamps at the target: with angle 80, target 90 and speed 20, the
            // angle reaches 100 and is clamped to 90.
            if (angle < targetAngle) {
                angle += speed;
                if (angle > targetAngle) {
                    angle = targetAngle;
                }
            } else {
                angle -= speed;
                if (angle < targetAngle) {
                    angle = targetAngle;
                }
            }
            // Once the target is reached, both angles are reduced modulo 360 to keep them in
            // range. For example, 360 becomes 0.
            if (angle == targetAngle) {
                angle %= 360f;
                targetAngle = angle;
            }
            result = true;
        }

        if (target != null) {
            if (position.x != target.x || position.y != target.y) {
                int delta = speed;
                if (position.x < target.x) {
                    position.x += delta;
                    if (position.x > target.x) {
                        // blocked is the overshoot past the target, so dx keeps only the distance
                        // actually covered. With x 95, target 100 and speed 10, x reaches 105,
                        // blocked is 5, dx is 5 and x snaps to 100.
                        int blocked = position.x - target.x;
                        dx = delta - blocked;
                        position.x = target.x;
                    } else {
                        dx = delta;
                    }
                } else if (position.x > target.x) {
                    // Moving left mirrors the case above: dx starts at minus speed, and any
                    // overshoot is added back so dx is the true leftward move.
                    dx = -delta;
                    position.x += dx;
                    if (position.x < target.x) {
                        int blocked = target.x - position.x;
                        dx += blocked;
                        position.x = target.x;
                    }
                }

                if (position.y < target.y) {
                    position.y += delta;
                    if (position.y > target.y) {
                        int blocked = position.y - target.y;
                        dy = delta - blocked;
                        position.y = target.y;
                    } else {
                        dy = delta;
                    }
                } else if (position.y > target.y) {
                    dy = -delta;
                    position.y += dy;
                    if (position.y < target.y) {
                        int blocked = target.y - position.y;
                        dy += blocked;
                        position.y = target.y;
                    }
                }

                // Passes the real displacement for this frame. It can be smaller than speed on the
                // last step, and it is zero on an axis that is already aligned.
                onMoved(dx, dy);
                result = true;
            }
        }

        // The pivot moves toward targetPivot in the same way, but onMoved is not called for it.
        if (targetPivot != null) {
            if (pivot.x != targetPivot.x || pivot.y != targetPivot.y) {
                int delta = speed;
                if (pivot.x < targetPivot.x) {
                    pivot.x += delta;
                    if (pivot.x > targetPivot.x) {
                        pivot.x = targetPivot.x;
                    }
                } else if (pivot.x > targetPivot.x) {
                    pivot.x += -delta;
                    if (pivot.x < targetPivot.x) {
                        pivot.x = targetPivot.x;
                    }
                }

                if (pivot.y < targetPivot.y) {
                    pivot.y += delta;
                    if (pivot.y > targetPivot.y) {
                        pivot.y = targetPivot.y;
                    }
                } else if (pivot.y > targetPivot.y) {
                    pivot.y += -delta;
                    if (pivot.y < targetPivot.y) {
                        pivot.y = targetPivot.y;
                    }
                }
                result = true;
            }
        }

        // moving is true only for a frame in which something changed.
        moving = result;
        if (!moving) {
            target = null;
            targetPivot = null;
        }

        return result;
    }

    /**
     * While rotated, width and height are swapped, which describes the bitmap turned on its side.
     */
    Point getSize() {
        if (!rotated) {
            return new Point(bitmap.getWidth(), bitmap.getHeight());
        } else {
            return new Point(bitmap.getHeight(), bitmap.getWidth());
        }
    }

    /**
     * While rotated, the centre is position plus half of pivot, and half of the swapped extent is
     * taken off it. For example, pivot (100, 40) at position (0, 0) gives centre (50, 20) and
     * top-left (30, -30).
     */
    Point getPosition() {
        if (!rotated) {
            return new Point(position.x, position.y);
        } else {
            int cx = position.x + pivot.x / 2;
            int cy = position.y + pivot.y / 2;
            int x = cx - pivot.y / 2;
            int y = cy - pivot.x / 2;
            return new Point(x, y);
        }
    }

    public boolean contains(int x, int y) {
        Point p = getPosition();
        Point size = getSize();

        // Left and top edges count as inside, while right and bottom edges are outside.
        if (x >= p.x && x < (p.x + size.x) && y >= p.y && y < (p.y + size.y)) {
            return true;
        }
        return false;
    }

    public void onMoved(int dx, int dy) {
    }

    public void onSettled() {
    }

    public void onPressed(int x, int y) {
        isTapping = true;
        pressPoint = new Point(x, y);
    }

    /**
     * Once the pointer moves more than 10 pixels on either axis from pressPoint, isTapping becomes
     * false, and every later call returns true until the next onPressed. If no press was recorded
     * and the piece is still tapping, the method returns false.
     */
    public boolean hasDragged(int x, int y) {
        if (!isTapping) {
            return true;
        }
        if (pressPoint != null) {
            int minMovement = 10;
            int dx = Math.abs(x - pressPoint.x);
            int dy = Math.abs(y - pressPoint.y);
            if (dx > minMovement || dy > minMovement) {
                isTapping = false;
                return true;
            }
        }
        return false;
    }

    public void onReleased(int x, int y) {
    }

    /**
     * While rotated, adds the reverse of the half-pivot offset that getPosition applies, so
     * getPosition().x afterwards equals value.
     */
    void setX(int value) {
        if (!rotated) {
            position.x = value;
        } else {
            position.x = value + pivot.y / 2 - pivot.x / 2;
        }
    }

    void setY(int value) {
        if (!rotated) {
            position.y = value;
        } else {
            // Mirrors setX on the vertical axis, so getPosition().y afterwards equals value.
            position.y = value + pivot.x / 2 - pivot.y / 2;
        }
    }

}
