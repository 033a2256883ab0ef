/*
 * Turns an HBase filter, or a scan's filter, into a tree of plan nodes rooted at an AndNode, then
 * walks that tree with a caller-supplied visitor. The two addChild overloads recurse into each
 * other: filter lists become And or Or nodes, an ExprFilter hands its expression to the expression
 * overload, and leaf filters and expressions become group nodes that hold a column node followed
 * by value or range nodes. The tree is built once, in the constructor, before any visit. Filter
 * and expression kinds that neither overload matches add nothing to the tree.
 */
package org.apache.hadoop.hbase.secondaryindex.plan;

import com.google.protobuf.HBaseZeroCopyByteString;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.expr.AndExpr;
import org.apache.hadoop.hbase.expr.BytesRangeExpr;
import org.apache.hadoop.hbase.expr.ConstExpr;
import org.apache.hadoop.hbase.expr.ExprInterface;
import org.apache.hadoop.hbase.expr.InExpr;
import org.apache.hadoop.hbase.expr.JoinExpr;
import org.apache.hadoop.hbase.expr.JoinVariableExpr;
import org.apache.hadoop.hbase.expr.VariableExpr;
import org.apache.hadoop.hbase.expr.result.BytesRangeResult;
import org.apache.hadoop.hbase.expr.result.BytesResult;
import org.apache.hadoop.hbase.expr.result.CollectionResult;
import org.apache.hadoop.hbase.expr.result.Result;
import org.apache.hadoop.hbase.filter.ExprFilter;
import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.filter.FilterList;
import org.apache.hadoop.hbase.filter.RowFilter;
import org.apache.hadoop.hbase.filter.SingleColumnValueFilter;
import org.apache.hadoop.hbase.protobuf.generated.HyperbaseProtos;
import org.apache.hadoop.hbase.secondaryindex.plan.visitor.Visitor;
import org.apache.hadoop.hbase.secondaryindex.plan.visitor.VisitorContext;

/**
 * Make a Simple Tree for filter
 *
 **/
public class FilterParser {
  public static final Log LOG = LogFactory.getLog(FilterParser.class);

  /**
   * Gives an implicit conjunction at the top: whatever a constructor adds hangs under this one
   * AndNode, so even a single filter ends up as the only child of an And.
   */
  private Node rootNode = new AndNode();

  public FilterParser(Filter filter) {
    // parse filter
    addChild(rootNode, filter);
  }

  /**
   * A scan without a filter passes null here; null matches none of the instanceof checks in
   * addChild, so the root stays without children.
   */
  public FilterParser(Scan scan) {
    addChild(rootNode, scan.getFilter());
  }

  /**
   * ExprFilter, FilterList, RowFilter, SingleColumnValueFilter
   * @param node parent node
   * @param filter filter to add under the parent node
   */
  private void addChild(Node node, Filter filter) {
    Node child = null;
    // A FilterList maps to its logical operator, with MUST_PASS_ALL giving an AndNode and
    // MUST_PASS_ONE an OrNode; the list node is attached to the parent before its members are
    // recursed into, so the members land under it in list order.
    if (filter instanceof FilterList) {
      switch (((FilterList) filter).getOperator()) {
        case MUST_PASS_ALL:
          child = new AndNode();
          break;
        case MUST_PASS_ONE:
          child = new OrNode();
          break;
        default:
          child = null;
          break;
      }
      node.addChild(child);
      for (Filter f : ((FilterList) filter).getFilters()) {
        addChild(child, f);
      }
    } else if (filter instanceof ExprFilter) {
      // An ExprFilter adds no node of its own: its expression is attached straight to the current
      // parent, so an AndExpr inside it nests as a further AndNode under that parent.
      ExprInterface expression = ((ExprFilter) filter).getExpression();
      addChild(node, expression);
    } else if (filter instanceof RowFilter) {
      child = new RowFilterNode(filter);
      node.addChild(child);
    } else if (filter instanceof SingleColumnValueFilter) {
      SingleColumnValueFilter singleColumnFilter = (SingleColumnValueFilter) filter;
      // A single-column comparison is given the same shape as a BytesRangeExpr: a group node whose
      // first child is the column and whose second child holds the comparison as a one-element
      // range list.
      child = new BytesRangeGroupNode(-1);
      child.addChild(new ColumnNode(((SingleColumnValueFilter) filter).getFamily(),
          ((SingleColumnValueFilter) filter).getQualifier()));
      List<HyperbaseProtos.Result.BytesRange> ranges = new ArrayList<>();
      HyperbaseProtos.Result.BytesRange.newBuilder();
      ranges.add(getRanges(singleColumnFilter));
      child.addChild(new BytesRangeNode(ranges, -1));
      node.addChild(child);
    }
  }

  /**
   * Converts the filter's comparison operator and comparator value into one byte range, setting
   * only the bounds the operator implies. For a value v, EQUAL gives [v, v] with both ends
   * inclusive, LESS gives an exclusive upper bound v and no lower bound, and GREATER_OR_EQUAL
   * gives an inclusive lower bound v and no upper bound; any other operator returns null instead
   * of a range.
   */
  private HyperbaseProtos.Result.BytesRange getRanges(SingleColumnValueFilter filter) {
    HyperbaseProtos.Result.BytesRange.Builder range = HyperbaseProtos.Result.BytesRange.newBuilder();
    switch (filter.getOperator()) {
      case LESS:
        range.setIncludeUpperBound(false);
        range.setUpperBound(HBaseZeroCopyByteString.wrap(filter.getComparator().getValue()));
        break;
      case LESS_OR_EQUAL:
        range.setIncludeUpperBound(true);
        range.setUpperBound(HBaseZeroCopyByteString.wrap(filter.getComparator().getValue()));
        break;
      case EQUAL:
        range.setIncludeUpperBound(true);
        range.setIncludeLowerBound(true);
        range.setUpperBound(HBaseZeroCopyByteString.wrap(filter.getComparator().getValue()));
        range.setLowerBound(HBaseZeroCopyByteString.wrap(filter.getComparator().getValue()));
        break;
      case GREATER_OR_EQUAL:
        range.setIncludeLowerBound(true);
        range.setLowerBound(HBaseZeroCopyByteString.wrap(filter.getComparator().getValue()));
        break;
      case GREATER:
        range.setIncludeLowerBound(false);
        range.setLowerBound(HBaseZeroCopyByteString.wrap(filter.getComparator().getValue()));
        break;
      default:
        return null;
    }
    return range.build();
  }


  /**
   * AndExpr, InExpr, BytesRangeExpr, VariableExpr, JoinExpr
   * @param node parent node
   * @param expression expression to add under the parent node
   */
  private void addChild(Node node, ExprInterface expression) {
    Node child = null;
    if (expression instanceof AndExpr) {
      child = new AndNode();
      node.addChild(child);
      for (ExprInterface childExpr : expression.getChildren()) {
        addChild(child, childExpr);
      }
    } else if (expression instanceof InExpr) {
      // An InExpr becomes an InNode whose first child is the column and whose later children are
      // the listed byte values in collection order; if any element is not a BytesResult the method
      // returns before attaching, so the whole InNode is left out of the tree.
      child = new InNode();
      InExpr inExpr = (InExpr) expression;
      VariableExpr varExpr = inExpr.getVarExpr();

      addChild(child, varExpr);

      ConstExpr constExpr = inExpr.getCollectionExpr();
      if (constExpr.getConstValue() instanceof CollectionResult) {
        CollectionResult cResult = (CollectionResult) constExpr.getConstValue();
        for (Result result : cResult.getValue()) {
          if (result instanceof BytesResult) {
            BytesResult bResult = (BytesResult) result;
            child.addChild(new ConstantValueNode(bResult.getValue()));
          } else {
            LOG.warn("InExpr's ConstExpr must be BytesResult!");
            return;
          }
        }

      } else {
        // Unlike the bad-element case above, the InNode is still attached here, holding only its
        // column.
        LOG.warn("InExpr's ConstExpr must be CollectionResult!");
      }
      node.addChild(child);
    } else if (expression instanceof BytesRangeExpr) {
      // A BytesRangeExpr becomes a group node with the column first and then one BytesRangeNode
      // per ConstExpr, each holding that constant's ranges in order; two constants of two ranges
      // each give a column plus two range nodes of two ranges.
      child = new BytesRangeGroupNode(-1);
      BytesRangeExpr bytesRangeExpr = (BytesRangeExpr) expression;
      VariableExpr varExpr = bytesRangeExpr.getVarExpr();

      addChild(child, varExpr);

      List<ConstExpr> constExprs = bytesRangeExpr.getCollectionExpr();
      for (ConstExpr constExpr : constExprs) {
        if (constExpr.getConstValue() instanceof CollectionResult) {
          List<HyperbaseProtos.Result.BytesRange> ranges = new ArrayList<>();
          CollectionResult cResult = (CollectionResult) constExpr.getConstValue();
          for (Result result : cResult.getValue()) {
            if (result instanceof BytesRangeResult) {
              BytesRangeResult bResult = (BytesRangeResult) result;
              ranges.add(bResult.getValue());
            } else {
              LOG.warn("InExpr's ConstExpr must be BytesResult!");
              // Returning here drops the whole group node, including range nodes already built for
              // earlier constants.
              return;
            }
          }

          BytesRangeNode bytesRangeNode = new BytesRangeNode(ranges, -1);
          child.addChild(bytesRangeNode);

        } else {
          LOG.warn("InExpr's ConstExpr must be CollectionResult!");
          return;
        }
      }
      node.addChild(child);
    } else if (expression instanceof VariableExpr) {
      // A bare variable becomes a leaf ColumnNode under the current parent; the In and range
      // branches call this first so that the column is always their first child.
      VariableExpr varExpr = (VariableExpr) expression;
      node.addChild(new ColumnNode(varExpr.getFamily(), varExpr.getQualifier()));
    } else if (expression instanceof JoinExpr) {
      // A JoinExpr becomes a JoinNode whose first child is a ColumnsNode of the joined columns,
      // followed by one ConstantValuesNode per value tuple; for columns a and b with tuples (1, 2)
      // and (3, 4) that gives a ColumnsNode of two columns and two ConstantValuesNode children of
      // two values each.
      child = new JoinNode();
      JoinExpr joinExpr = (JoinExpr) expression;
      JoinVariableExpr varExpr = joinExpr.getVarExpr();
      ColumnsNode columnsNode = new ColumnsNode();
      List<ExprInterface> children = varExpr.getChildren();
      for (ExprInterface expr : children) {
        if (expr instanceof VariableExpr) {
          VariableExpr vexpr = (VariableExpr) expr;
          columnsNode.addChild(new ColumnNode(vexpr.getFamily(), vexpr.getQualifier()));
        } else {
          LOG.warn("JoinVariableExpr's children must be VariableExpr.");
          return;
        }
      }
      child.addChild(columnsNode);
      ConstExpr constExpr = joinExpr.getCollectionExpr();
      if (constExpr.getConstValue() instanceof CollectionResult) {
        CollectionResult cResult = (CollectionResult) constExpr.getConstValue();
        for (Result result : cResult.getValue()) {
          if (result instanceof CollectionResult) {
            ConstantValuesNode constantValuesNode = new ConstantValuesNode();
            CollectionResult jResult = (CollectionResult) result;
            Collection<Result> values = jResult.getValue();
            for (Result bs : values) {
              if (bs instanceof BytesResult) {
                constantValuesNode.addChild(new ConstantValueNode(((BytesResult) bs).getValue()));
              } else {
                LOG.warn("JoinExpr's ConstExpr must be BytesResult!");
                return;
              }
            }
            child.addChild(constantValuesNode);
          } else {
            LOG.warn("JoinExpr's ConstExpr must be CollectionResult!");
            return;
          }
        }
      } else {
        // Each early return in this branch leaves the JoinNode unattached, so a join with any
        // malformed part is dropped as a whole.
        LOG.warn("JoinExpr's ConstExpr must be CollectionResult!");
        return;
      }
      node.addChild(child);
    }
  }

  /**
   * Starts the visitor at the root AndNode; traversal below the root is left to the nodes' accept
   * methods.
   */
  public void visitTree(Visitor visitor, VisitorContext context) throws Exception {
    rootNode.accept(visitor, context);
  }
}
