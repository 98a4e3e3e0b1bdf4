package com.dradavo.data.metadata;

/**
 * 表间关系节点
 */
public class RelationNode {
}
