package com.melritec.nsh;

/** Something identified by a node id. */
interface Node {
  /**
   * Identifier of this node; the interface sets no range or uniqueness rule.
   */
  int nodeId();
}
