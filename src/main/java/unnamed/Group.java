/*
 * Declares a Node that holds other Nodes, with methods to add, insert, look up and remove them by
 * int index or String name.
 */
package unnamed;

public interface Group extends Node {
    void add(Node node);

    void insert(int index, Node node);

    Node removeAt(int index);

    Node removeByName(String name);

    int size();

    Node getAt(int index);

    Node getByName(String name);

    void clear();

    void addAll(Group otherGroup);
}
