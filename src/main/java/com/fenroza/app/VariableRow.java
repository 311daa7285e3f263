/*
 * Holds a row's nonzero coefficients as a singly linked list threaded through parallel arrays of
 * ids, values and next indices, ordered by ascending variable id. add sets a coefficient,
 * increment adds to one and drops it when the sum hits zero, and remove unlinks an entry and tells
 * that variable it has left the owner row. New entries take a free slot or grow the arrays by
 * doubling. updateFromRow substitutes a source row's pivot with that row's terms and adjusts the
 * target row's constant.
 */
package com.fenroza.app;

import java.util.Arrays;

/**
 * Coefficients of the variables in a row, kept as a linked list
 * ordered by variable id and stored in parallel arrays.
 */
public final class VariableRow {
    final ActivityPools cache;
    /**
     * Number of entries reachable from head; every walk stops after this many steps.
     */
    int count = 0;
    /**
     * A slot belongs to the list only while it is reachable from head. remove marks the freed slot
     * with id -1 so that a later insert can find it.
     */
    int[] variableIds;
    int[] nextIndices;
    float[] values;
    /**
     * First slot in the list, or -1 when the row has no entries.
     */
    int head = -1;
    /**
     * While the arrays are not full, the highest slot handed out. Once they are full, it points at
     * the most recently freed slot.
     */
    int tail = -1;
    /**
     * Set once the entries fill the arrays. From then on, slot choice goes through the freed slot
     * in tail or a scan.
     */
    boolean full = false;
    private int capacity = 8;
    private SolverVariable lastVariable = null;
    private final LinearEquationRow owner;

    VariableRow(LinearEquationRow owner, ActivityPools cache) {
        this.variableIds = new int[capacity];
        this.nextIndices = new int[capacity];
        this.values = new float[capacity];
        this.owner = owner;
        this.cache = cache;
    }

    @Override
    public final String toString() {
        String result = "";
        int current = this.head;
        int i = 0;
        while (current != -1 && i < this.count) {
            result += " -> ";
            result += values[current] + " : ";
            result += cache.indexedVariables[variableIds[current]];
            current = nextIndices[current];
            i++;
        }
        return result;
    }

    /**
     * Sets the coefficient of a variable; a zero value removes it.
     */
    public final void add(SolverVariable variable, float value) {
        // Setting a zero coefficient is treated as removing the variable.
        if (value == 0) {
            remove(variable);
            return;
        }

        // An empty list always restarts at slot 0, whatever slots were used before; tail moves on
        // only while the arrays are not full.
        if (head == -1) {
            head = 0;
            values[head] = value;
            variableIds[head] = variable.id;
            nextIndices[head] = -1;
            count++;
            if (!full) {
                tail++;
            }
            return;
        }

        int current = head;
        int previous = -1;
        // One pass either overwrites an existing entry in place or leaves previous on the last
        // entry with a smaller id, which is where the new entry goes to keep ids ascending.
        for (int i = 0; current != -1 && i < count; i++) {
            if (variableIds[current] == variable.id) {
                values[current] = value;
                return;
            }
            if (variableIds[current] < variable.id) {
                previous = current;
            }
            current = nextIndices[current];
        }

        // The next slot after tail is tried first. When the arrays are full, the freed slot in
        // tail is used if remove marked it -1; otherwise the position runs past the end so that
        // the arrays grow.
        int nextFreePosition = tail + 1;
        if (full) {
            if (variableIds[tail] == -1) {
                nextFreePosition = tail;
            } else {
                nextFreePosition = variableIds.length;
            }
        }

        // Fallback: a linear scan for any slot marked -1 while there are fewer entries than slots.
        if (nextFreePosition >= variableIds.length && count < variableIds.length) {
            for (int i = 0; i < variableIds.length; i++) {
                if (variableIds[i] == -1) {
                    nextFreePosition = i;
                    break;
                }
            }
        }

        // Doubles the capacity; for example, 8 slots become 16, the new entry lands at slot 8, and
        // tail is set to 7 so that the step below moves it to 8.
        if (nextFreePosition >= variableIds.length) {
            nextFreePosition = variableIds.length;
            capacity *= 2;
            full = false;
            tail = nextFreePosition - 1;
            values = Arrays.copyOf(values, capacity);
            variableIds = Arrays.copyOf(variableIds, capacity);
            nextIndices = Arrays.copyOf(nextIndices, capacity);
        }

        variableIds[nextFreePosition] = variable.id;
        values[nextFreePosition] = value;
        // Linking after previous keeps the order. With no smaller id, the entry becomes the new
        // head.
        if (previous != -1) {
            nextIndices[nextFreePosition] = nextIndices[previous];
            nextIndices[previous] = nextFreePosition;
        } else {
            nextIndices[nextFreePosition] = head;
            head = nextFreePosition;
        }

        count++;
        if (!full) {
            tail++;
        }
        if (count >= variableIds.length) {
            full = true;
        }
    }

    /**
     * Adds to the coefficient of a variable; the entry is dropped when the sum reaches zero.
     */
    public final void increment(SolverVariable variable, float value) {
        // Adding zero changes nothing, unlike add, where a zero value removes the entry.
        if (value == 0) {
            return;
        }

        if (head == -1) {
            head = 0;
            values[head] = value;
            variableIds[head] = variable.id;
            nextIndices[head] = -1;
            count++;
            if (!full) {
                tail++;
            }
            return;
        }

        int current = head;
        int previous = -1;
        for (int i = 0; current != -1 && i < count; i++) {
            final int idx = variableIds[current];
            if (idx == variable.id) {
                values[current] += value;
                // When the sum cancels to exactly zero, the entry is unlinked and the variable is
                // told it has left the owner row. When the arrays are full, tail records the freed
                // slot.
                if (values[current] == 0) {
                    if (current == head) {
                        head = nextIndices[current];
                    } else {
                        nextIndices[previous] = nextIndices[current];
                    }
                    cache.indexedVariables[idx].removeFromRow(owner);
                    if (full) {
                        tail = current;
                    }
                    count--;
                }
                return;
            }
            if (variableIds[current] < variable.id) {
                previous = current;
            }
            current = nextIndices[current];
        }

        int nextFreePosition = tail + 1;

        if (full) {
            if (variableIds[tail] == -1) {
                nextFreePosition = tail;
            } else {
                nextFreePosition = variableIds.length;
            }
        }

        if (nextFreePosition >= variableIds.length && count < variableIds.length) {
            for (int i = 0; i < variableIds.length; i++) {
                if (variableIds[i] == -1) {
                    nextFreePosition = i;
                    break;
                }
            }
        }

        if (nextFreePosition >= variableIds.length) {
            nextFreePosition = variableIds.length;
            capacity *= 2;
            full = false;
            tail = nextFreePosition - 1;
            values = Arrays.copyOf(values, capacity);
            variableIds = Arrays.copyOf(variableIds, capacity);
            nextIndices = Arrays.copyOf(nextIndices, capacity);
        }

        variableIds[nextFreePosition] = variable.id;
        values[nextFreePosition] = value;
        if (previous != -1) {
            nextIndices[nextFreePosition] = nextIndices[previous];
            nextIndices[previous] = nextFreePosition;
        } else {
            nextIndices[nextFreePosition] = head;
            head = nextFreePosition;
        }

        count++;
        if (!full) {
            tail++;
        }
        // Here fullness is judged by tail reaching the array end, and tail is clamped to the last
        // slot.
        if (tail >= variableIds.length) {
            full = true;
            tail = variableIds.length - 1;
        }
    }

    /**
     * @param variable variable to remove from the row
     * @return the value of the variable being removed, or 0 if it doesn't exist
     */
    public final float remove(SolverVariable variable) {
        if (lastVariable == variable) {
            lastVariable = null;
        }

        if (head == -1) {
            return 0;
        }
        int current = head;
        int previous = -1;
        for (int i = 0; current != -1 && i < this.count; i++) {
            if (variableIds[current] == variable.id) {
                if (current == head) {
                    head = nextIndices[current];
                } else {
                    nextIndices[previous] = nextIndices[current];
                }
                cache.indexedVariables[variable.id].removeFromRow(owner);
                count--;
                // The freed slot is marked -1 for reuse; its value stays in the array so it can
                // still be returned below.
                variableIds[current] = -1;
                if (full) {
                    tail = current;
                }
                return values[current];
            }
            // Unlike the insert walks, previous follows every step here, because only the unlink
            // needs it.
            previous = current;
            current = nextIndices[current];
        }
        return 0;
    }

    /**
     * Wherever the source pivot appears, its coefficient v is removed, every source entry is added
     * scaled by v, and v times the source constant is added to the target's constant. For example,
     * entries {p:2, x:1} with source entries {y:3} and source constant 1 become {x:1, y:6}, and
     * the target constant rises by 2.
     */
    final void updateFromRow(LinearEquationRow targetRow, LinearEquationRow sourceRow) {
        int current = head;
        loop:
        while (current != -1 && count > 0) {
            for (int j = 0; current != -1 && j < count; j++) {
                if (variableIds[current] == sourceRow.pivot.id) {
                    final float value = values[current];
                    remove(sourceRow.pivot);
                    // Add the row values to this row
                    VariableRow sourceVariables = sourceRow.rowVariables;
                    int sourceCurrent = sourceVariables.head;
                    for (int i = 0; sourceCurrent != -1 && i < sourceVariables.count; i++) {
                        final SolverVariable variable = cache.indexedVariables[sourceVariables.variableIds[sourceCurrent]];
                        increment(variable, sourceVariables.values[sourceCurrent] * value);
                        sourceCurrent = sourceVariables.nextIndices[sourceCurrent];
                    }
                    targetRow.constantValue += (sourceRow.constantValue * value);
                    // Detach the source pivot from the target row
                    sourceRow.pivot.removeFromRow(targetRow);
                    // The scan restarts at head because increment may have relinked the list. It
                    // ends after a full pass finds no pivot.
                    current = head;
                    continue loop;
                }
                current = nextIndices[current];
            }
            break;
        }
    }

    /**
     * Returns the variable at the given position in list order.
     */
    final SolverVariable getVariable(int index) {
        int current = head;
        for (int i = 0; current != -1 && i < count; i++) {
            if (i == index) {
                return cache.indexedVariables[variableIds[current]];
            }
            current = nextIndices[current];
        }
        return null;
    }

    /**
     * Same walk as getVariable; an index out of range reads as 0.
     */
    final float valueAt(int index) {
        int current = head;
        for (int i = 0; current != -1 && i < count; i++) {
            if (i == index) {
                return values[current];
            }
            current = nextIndices[current];
        }
        return 0;
    }

    /**
     * Linear search by id. An absent variable reads as 0, the same as a zero coefficient.
     */
    public final float getValue(SolverVariable variable) {
        int current = head;
        for (int i = 0; current != -1 && i < count; i++) {
            if (variableIds[current] == variable.id) {
                return values[current];
            }
            current = nextIndices[current];
        }
        return 0;
    }
}
