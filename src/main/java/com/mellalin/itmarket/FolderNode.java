/*
 * A named folder in a tree that holds child folders and a list of content ID strings. The parent
 * link is transient, so serialization leaves it out and it must be restored after loading.
 */
package com.mellalin.itmarket;

import java.util.ArrayList;

public class FolderNode {
	private String guid;
	private String name;
	private transient FolderNode parent;
	private ArrayList<FolderNode> children;
	private ArrayList<String> contentId;
	
	public FolderNode() {
		children = new ArrayList<FolderNode>();
		contentId = new ArrayList<String>();
	}
	
	public FolderNode(String newName, FolderNode newParent) {
		this.name = newName;
		this.parent = newParent;
		children = new ArrayList<FolderNode>();
		contentId = new ArrayList<String>();
	}
	
	public String getName() {
		return this.name;
	}
	
	public void setName(String newName) {
		this.name = newName;
	}
	
	public FolderNode getParent() {
		return this.parent;
	}
	
	public void setParent(FolderNode newParent) {
		this.parent = newParent;
	}
	
	public ArrayList<FolderNode> getChildren() {		
		return this.children;
	}
	
	public ArrayList<String> getContentId() {
		return this.contentId;
	}
	
	public void addContentId(String id) {
		this.contentId.add(id);
	}
	
	/**
	 * List.remove drops only the first equal entry, so a duplicated ID keeps its other copies.
	 */
	public void deleteContentId(String id) {
		if (this.contentId.contains(id)) {
			this.contentId.remove(id);
		}
	}
	
	public void deleteContentIds() {
		this.contentId.clear();
	}
	
	public boolean hasContentId() {
		return (this.contentId.size() > 0);
	}
	
	public FolderNode addChild(String newName) {
		FolderNode child = new FolderNode(newName, this);
		
		this.children.add(child);
		return child;
	}
	
	/**
	 * A child that already has a parent keeps that link, even though it joins this node's list.
	 */
	public void addChild(FolderNode child) {
		if (child.getParent() == null) {
			child.setParent(this);
		}
		
		this.children.add(child);
	}
	
	/**
	 * Clears only the removed child's own content IDs; its descendants keep theirs.
	 */
	public void deleteChild(FolderNode child) {
		if (child != null && this.children.contains(child)) {
			this.children.remove(child);
			child.deleteContentIds();
		}
	}
	
	public boolean hasChild() {
		return (this.children.size() > 0);
	}
}
