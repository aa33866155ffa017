/*
 * Turns touches on a 4-by-3 house grid into drag-and-drop. Pressing a cell with a house above
 * level 0 starts a drag, each move keeps a floating copy under the finger, and release sells the
 * house, puts it back, merges it or swaps it. Every result goes to the shared GameContext through
 * sellHouse or setHouse with a change code, and the adapter redraws the picked-up cell. After each
 * merge a delayed handler message clears a short lock, so no new drag starts while the merge
 * animation plays. The optional listener hears each start and end.
 */
package net.caltano.game.drag;

import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import net.caltano.animation.AnimationHelper;
import net.caltano.conf.game.GameContext;
import net.caltano.conf.game.LevelConfig;
import net.caltano.util.DensityUtils;

public class DragHelper implements Handler.Callback,View.OnTouchListener {
    /**
     * Told when a drag begins, with the house picked up, and when it ends, whatever the outcome.
     */
    public interface DragListener{
        void onDragStart(LevelConfig house);
        void onDragEnd();
    }
    private RecyclerView.Adapter adapter;
    private ImageView dragView;
    private ImageView mergeView;
    private GameContext board;
    /**
     * True from a successful startDrag until drop finishes; moves and drops are ignored while it
     * is false.
     */
    private boolean dragging = false;
    /**
     * Set by lockBriefly and cleared 300 ms later by handleMessage; while it is set, presses start
     * no drag.
     */
    private boolean locked = false;
    private Handler handler;
    private LevelConfig dragItem;
    private DragListener listener;

    public DragHelper(RecyclerView.Adapter adapter,ImageView dragView, ImageView mergeView){
        board = GameContext.getInstance(dragView.getContext());
        handler = new Handler(this);
        this.adapter = adapter;
        this.dragView = dragView;
        this.mergeView = mergeView;
    }

    // 按4列3行计算格子序号
    private int cellIndexAt(View view,MotionEvent event){
        int cellIndex;
        int y = (int) event.getY();
        // A finger below the view's bottom edge yields -2, which drop treats as the sale target.
        if (y>view.getHeight()){
            // 出售
            cellIndex = -2;
        }else if (y>0){
            int x = (int) event.getX();
            int col = x * 4 / view.getWidth();
            // A 400x300 view touched at (250,160) gives column 2, row 1, index 6. Beside the grid
            // gives -1.
            cellIndex = x < 0 || col > 3 ? -1 : y*3 / view.getHeight() * 4 + col;
        }else{
            cellIndex = -1;
        }
        return cellIndex;
    }

    private void lockBriefly(){
        locked = true;
        // Message 0 is handled in handleMessage, which clears the lock.
        handler.sendEmptyMessageDelayed(0,300);
    }

    private void moveView(View v,int rawX, int rawY){
        int width = DensityUtils.getViewWidth(v);
        int height = DensityUtils.getViewHeight(v);
        // Centres the view on the point: for a 100-wide view, rawX 500 gives a translation of 450.
        v.setTranslationX(rawX - width / 2);
        v.setTranslationY(rawY - height / 2);
        Log.d("DragHelper","x="+rawX+",y="+rawY);
    }

    private void startDrag(View view,MotionEvent event){
        // A press is ignored while a merge animation runs or while a drag is already open.
        if (locked || dragging) return;
        final int idx = cellIndexAt(view,event);
        // Off-grid presses pass -1 or -2 to getHouse; a drag starts only if it returns a house
        // whose level is above zero.
        dragItem = board.getHouse(idx);
        if (dragItem!=null && dragItem.getLevel()>0){
            dragging = true;
            // Marks the house as held and redraws its cell.
            dragItem.setLocked(true);
            adapter.notifyItemChanged(idx);
            moveView(dragView,(int)event.getRawX(),(int)event.getRawY());
            dragView.setImageResource(dragItem.getLevelIconId(view));
            dragView.setVisibility(View.VISIBLE);
            if (listener !=null ){
                listener.onDragStart(dragItem);
            }
        }
    }
    private void drop(View view,MotionEvent event){
        if (!dragging) return;
        // Unlock and hide the floating copy first, because every branch below either restores the
        // house or replaces it.
        dragItem.setLocked(false);
        dragView.setVisibility(View.GONE);
        // A cancelled gesture puts the item back.
        int idx = event.getAction() == MotionEvent.ACTION_CANCEL ? -1 : cellIndexAt(view,event);
        // The dragged item's own cell: restoring writes the item back there, and a merge clears it.
        int fromIndex = dragItem.getHouseIndex();
        // Outcomes by target: -2 sells; an off-grid or source cell puts the house back with code
        // 3; a cell below level 0 also puts it back; an equal-level cell merges; anything else
        // swaps.
        if (idx == -2) {
            // 正在出售
            board.sellHouse(fromIndex);
        } else if (idx<0 || idx > 11){
            // 取消拖动
            board.setHouse(dragItem,fromIndex, 3);
        }else if (idx < 0 || fromIndex == idx) {
            // 取消拖动
            board.setHouse(dragItem,fromIndex,3);
        }else{
            LevelConfig otherHouse = board.getHouse(idx);
            // Only logged; in this case the board is left untouched.
            if (otherHouse == dragItem){
                Log.e("DragHelper","combine self error");
            }else if (otherHouse!=null && otherHouse.getLevel()<0){
                board.setHouse(dragItem, fromIndex,3);
            }else{
                // A merge needs equal levels and a level below getStoreCount. An empty target
                // lands in the swap branch, which writes null to the source cell and moves the
                // house.
                if (otherHouse!=null && otherHouse.getLevel() == dragItem.getLevel()
                        && otherHouse.getLevel()<board.getStoreCount()){
                    // 可以合并
                    lockBriefly();
                    // Cell size on the 4x3 grid; a 400x300 view gives 100x100 cells.
                    int width = view.getWidth()/4;
                    int height = view.getHeight()/3;
                    int y = (int)(event.getY());
                    int x = (int)(event.getX());
                    // Horizontal centre of the drop cell and a quarter of the way down it. A drop
                    // at (250,160) in a 400x300 view at (0,0) gives (250,125).
                    int finalX = (int)(view.getX() + ((x / width) + 0.5f) * width);
                    int finalY = (int)(view.getY() + ((y / height) + 0.25f) * height);
                    moveView(dragView,finalX,finalY);
                    moveView(mergeView,finalX,finalY);
                    mergeView.setImageResource(dragItem.getLevelIconId(view));
                    dragView.setVisibility(View.VISIBLE);
                    mergeView.setVisibility(View.VISIBLE);
                    // Both copies animate for 300 ms, matching the lock, with opposite offsets of
                    // a quarter cell.
                    AnimationHelper.shakeHorizontalAndHide(dragView,300,width/4);
                    AnimationHelper.shakeHorizontalAndHide(mergeView,300,-width/4);
                    // The dragged object becomes the merged house, one level up; the target's old
                    // object is dropped from the board.
                    dragItem.setCompleted(true);
                    dragItem.setLevel(dragItem.getLevel()+1);
                    board.setHouse(null,fromIndex,6);
                    board.setHouse(dragItem,idx,7);
                }else{
                    // 交换位置
                    board.setHouse(otherHouse,fromIndex,4);
                    board.setHouse(dragItem,idx,5);
                }
            }
        }
        // Reset on every outcome so the next press can start a fresh drag.
        dragItem=null;
        dragging = false;
        if (listener!=null){
            listener.onDragEnd();
        }
    }
    private void dragMove(View view,MotionEvent event){
        if (!dragging) return;
        moveView(dragView,(int)event.getRawX(),(int)event.getRawY());
    }
    public void setListener(DragListener listener){
        this.listener = listener;
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what){
            case 0:
                locked = false;
                break;
            default:
        }
        // Returning false lets the Handler's own handleMessage run as well.
        return false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()){
            case MotionEvent.ACTION_DOWN:
                startDrag(v,event);
                break;
            case MotionEvent.ACTION_MOVE:
                dragMove(v,event);
                break;
            // Cancel ends the drag like an up, so an interrupted gesture never leaves it open.
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                drop(v,event);
                break;
        }
        // Returning false passes each event on to the view's onTouchEvent. Later moves and the up
        // only arrive if that consumes the down.
        return false;
    }
}
