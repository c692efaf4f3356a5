package skt.swing.search;

public abstract class FindAction {


}
