package LorraRex;

class IntStack
{
    /**
     * The array that stores the stack.
     */
    private int[] data = new int[16];

    /**
     * The maximum depth of the stack given the current size.
     */
    private int capacity = 16;

    /**
     * The number of elements in this IntStack.
     */
    private int size = 0;

    /** Clear the stack. */
    public void clear()
    {
        this.size = 0;
    }

    /**
     * Push an element onto the top of this IntStack.
     *
     * @param value The value to append.
     */
    public void push(int value)
    {
        // The array doubles once it becomes full, so there is always room for the next push; 16
        // pushes grow it to 32.
        this.data[ this.size++ ] = value;

        if (this.size == this.capacity)
        {
            this.capacity *= 2;
            int[] newList = new int[ this.capacity ];
            System.arraycopy(this.data, 0, newList, 0, this.size);

            this.data = newList;
        }
    }

    /**
     * Pop a value off of the stack.
     *
     * @return The next value from the stack.
     */
    public int pop()
    {
        // pop and peek do no empty check; on an empty stack the index is -1 and the array access
        // throws.
        return this.data[ --this.size ];
    }

    /**
     * Peek at a value on top of the stack.
     *
     * @return The next value from the stack without removing it.
     */
    public int peek()
    {
        return this.data[ this.size - 1 ];
    }

    /**
     * Get the number of elements contained in this IntStack.
     * @return The depth of the stack.
     */
    public int depth()
    {
        return this.size;
    }
}
