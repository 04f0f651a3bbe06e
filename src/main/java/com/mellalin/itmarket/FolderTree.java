/*
 * Wraps a root FolderNode and walks it recursively to delete, print and relink parents. read and
 * write convert the tree to and from XML with XStream. read then rebuilds the parent links that
 * the XML leaves out.
 */
package com.mellalin.itmarket;

import android.util.Log;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.reflection.PureJavaReflectionProvider;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.util.ArrayList;

public class FolderTree {
	private FolderNode root;
	
	public FolderTree() {
		root = null;
	}
	
	public FolderTree(FolderNode newRoot) {
		this.root = newRoot;
	}
	
	public FolderNode getRoot() {
		return this.root;
	}
	
	public void setRoot(FolderNode newRoot) {
		this.root = newRoot;
	}
	
	public boolean isEmpty() {
		return (this.getRoot() == null);
	}
		
	public void insert(FolderNode curNode, FolderNode childNode) {
		if (curNode != null) {
			curNode.addChild(childNode);
		}
	}
	
	public void deleteTree() {
		deleteTree(getRoot());
	}
	
	public void deleteTree(FolderNode node) {
		if (node == null) {
			return;
		}
		else {
			// The loop walks a copy because deleteChild shrinks the node's own list while the loop
			// runs.
			ArrayList<FolderNode> children = new ArrayList<FolderNode>(node.getChildren());
			for (int i = 0; i < children.size(); ++i) {
				deleteTree(children.get(i));
			}
			
			// Deletion is post-order, so children go first. The root has no parent and stays, so
			// deleteTree() empties the tree but keeps its root.
			if (node.getParent() != null) {
				System.out.print("delete:"+node.getName()+"\n");
				node.getParent().deleteChild(node);
			}
		}
	}
		
	public void traverseTree() {
		traverseTree(getRoot());
	}
	
	public void traverseTree(FolderNode node) {
		if (node == null) {
			return;
		}
		else {
			System.out.print(node.getName());
			for (int i = 0; i < node.getChildren().size(); ++i) {
				traverseTree(node.getChildren().get(i));
			}
		}
	}
	
	/**
	 * Sets each descendant's parent to the node above it, working top-down; the node passed in
	 * keeps its own parent.
	 */
	public void setParent(FolderNode node) {
		for (int i = 0; i < node.getChildren().size(); ++i) {
			FolderNode child = node.getChildren().get(i);
			child.setParent(node);
			setParent(child);
		}
	}
		
    /**
     * The XStream set up for folder trees, for read and write alike. It builds nodes through their
     * constructors, so a node without children or content IDs still has its empty lists.
     */
    private static XStream createXStream() {
    		XStream xs = new XStream(new PureJavaReflectionProvider());
	        // All types are denied first, then only null, primitives and the four listed classes
	        // are let through. Any other class in the input makes fromXML throw, and read logs
	        // that.
	        xs.addPermission(NoTypePermission.NONE);
	        xs.addPermission(NullPermission.NULL);
	        xs.addPermission(PrimitiveTypePermission.PRIMITIVES);
	        xs.allowTypes(new Class[] { FolderTree.class, FolderNode.class, String.class, ArrayList.class });
	        xs.alias("folderTree", FolderTree.class);
	        xs.alias("root", FolderNode.class);
	        // Children and content IDs are written as repeated elements directly inside their
	        // node, with no wrapping list element.
	        xs.addImplicitCollection(FolderNode.class, "children", FolderNode.class);
	        xs.addImplicitCollection(FolderNode.class, "contentId", String.class);
	        return xs;
    }

    public static FolderTree read(String xml) {    	
    	try {
	        Object o = createXStream().fromXML(xml);	
	        if (o instanceof FolderTree) {
	        	FolderTree tree = (FolderTree)o;
	        	
	        	// A tree with no root throws here, since setParent reads the children of null; the
	        	// catch below then leads to a null return.
	        	tree.setParent(tree.getRoot());
	        	
	        	return tree;
	        }
	                
    	} catch (Exception e) {
    		Log.e("FolderTree", e.toString());
        }
        
        return null;
    }
 
    /**
     * The XML that read turns back into the same tree.
     */
    public static String write(FolderTree tree) {    	
        return createXStream().toXML(tree);
    }

}
