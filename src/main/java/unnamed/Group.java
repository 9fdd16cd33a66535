package unnamed;

public interface Group extends Node {
    void add(Node node);

    void insert(int index, Node node);

    Node getAt(int index);

    Node getByName(String name);

    int allocateId();

    Node removeAt(int index);

    Node removeByName(String name);

    void fireStrokeDown();

    void addAll(Group otherGroup);
}
