/*
 * A growable array list of objects: add appends and enlarges the backing array when it is full,
 * get reads a slot, size reports how many were added, copyTo fills a caller-supplied array, and
 * clear empties the list.
 */
package app.ui;

/**
 * 可增长的对象列表
 */
public final class ObjectList {
    
    private int count;
    private Object[] elements;
    
    public ObjectList() {
        this.elements = new Object[16];
    }
    
    public ObjectList(int size) {
        this.elements = new Object[size];
    }
    
    public final void add(Object elem) {
        // 空间不足时扩容为原来的1.5倍再加1
        if (count >= elements.length) { 
            Object[] newElements;
            int oldLength = elements.length;
            // Example: a full 16-slot array grows to 16 + 8 + 1 = 25; the +1 lets a list built
            // with size 0 grow to 1.
            newElements = new Object[oldLength + (oldLength >> 1) + 1];
            System.arraycopy(elements, 0, newElements, 0, oldLength); 
            this.elements = newElements; 
        }
        elements[count++] = elem;
    }
    
    public final Object get(int index) {
        return elements[index];
    }
    
    /**
     * @return 元素个数
     */
    public final int size() {
        return count;
    }
    
    public final Object[] copyTo(Object[] newElements) {
        // 最多拷贝count个元素
        int copyLength = newElements.length;
        if (copyLength > count) {
            copyLength = count;
        }
        for (int i = 0; i < copyLength; i ++) {
            newElements[i] = elements[i];
        }
        return newElements;
    }
    
    /**
     * 清空列表
     */ 
    public final void clear() {
        // 如果大于默认空间，则直接换新数组
        if (count > 16)
            elements = new Object[16];
        else {
            // Nulling the used slots drops the list's references so the objects can be collected.
            for (int i = 0; i < count; i ++) {
                elements[i] = null;
            }
        }
        this.count = 0;
    }
}
