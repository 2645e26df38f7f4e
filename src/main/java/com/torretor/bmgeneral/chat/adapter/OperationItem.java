/*
 * Operation entry with a label and integer id, ordered by ascending id, so id 2 sorts before id 5.
 */
package com.torretor.bmgeneral.chat.adapter;

/**
 * 操作列表项<br>
 * 实现Comparable接口，并通过升序方法比较
 */
public class OperationItem implements Comparable<OperationItem> {

	public String text;
	public int id;
	
	@Override
	public int compareTo(OperationItem another) {
		// Explicit comparisons avoid the overflow that subtracting ids could cause.
		if (this.id > another.id) {
			return 1;
		} else if (this.id < another.id) {
			return -1;
		} else {
			return 0;
		}
	}

	public OperationItem(int id, String text){
		this.id=id;
		this.text=text;
		
	}
	
	public String getText() {
		return text;
	}
	
	
	
}
