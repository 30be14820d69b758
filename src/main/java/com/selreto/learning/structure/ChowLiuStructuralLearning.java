/*
 * Runs the Chow Liu tree search. learn checks its arguments and sends one starting progress
 * message, then passes the reader, nodes, optional root, link constraints, cancellation and batch
 * size to IndependenceComputer.buildTree. Each link handed to the callback is wrapped and
 * collected. Only after buildTree returns are the links added to the network of the first node and
 * returned as a read-only output.
 */
package com.selreto.learning.structure;

import com.selreto.Cancellation;
import com.selreto.Link;
import com.selreto.Node;
import com.selreto.data.EvidenceReaderCommand;

import java.util.ArrayList;
import java.util.List;

/**
 * Learns the structure from evidence using the Chow Liu algorithm.
 */
public final class ChowLiuStructuralLearning implements StructuralLearning
{

    /**
     * See the interface for information.
     * @param options May contain progress, cancel.
     */
    @Override
    public final StructuralLearningOutput learn(final EvidenceReaderCommand readerCommand, final List<Node> nodes, StructuralLearningOptions options)
    {
        if (readerCommand == null)
        {
            throw new NullPointerException("readerCommand");
        }
        if (nodes == null)
        {
            throw new NullPointerException("nodes");
        }
        if (options == null)
        {
            throw new NullPointerException("options");
        }
        final ChowLiuStructuralLearningOptions chowLiuOptions;
        // Any other StructuralLearningOptions implementation is rejected, because root and batch
        // size exist only on the Chow Liu options.
        if ((chowLiuOptions = options instanceof ChowLiuStructuralLearningOptions ? (ChowLiuStructuralLearningOptions) options : null) == null)
        {
            String message = String.format("options must be of type [%s].", ChowLiuStructuralLearningOptions.class.getName());
            throw new IllegalArgumentException("options: " + message);
        }

        // We add our outputs to this collection, then add them to the output at the end.
        final List<LinkOutput> linkOutputs = new ArrayList<>();
        {
            String progressMessage = "Building weighted spanning tree";

            // Progress is optional, so the message is sent only when a listener is set.
            if (chowLiuOptions.getProgress() != null)
            {
                ChowLiuStructuralLearningProgressInfo progressInfo = new ChowLiuStructuralLearningProgressInfo(progressMessage);

                chowLiuOptions.getProgress().update(progressInfo);
            }
        }

        Node root = chowLiuOptions.getRoot(); // can be null

        LinkConstraintCollection linkConstraints = chowLiuOptions.getLinkConstraints();

        Cancellation cancellation = chowLiuOptions.getCancellation();
        long maximumBatchSize = chowLiuOptions.getMaximumBatchSize();
        Double threshold = null; // don't use threshold for now
        StructuralLearningProgress progress = null;

        // The callback receives each link as an Object and casts it, so a value that is not a Link
        // would raise ClassCastException.
        IndependenceComputer.buildTree(readerCommand, nodes, root, threshold, linkConstraints, cancellation, maximumBatchSize, progress, new Callback()
        {

            @Override
            public final void accept(Object o)
            {
                Link link = (Link) o;
                linkOutputs.add(new ChowLiuLinkOutput(link));
            }
        });

        // add to model
        for (LinkOutput linkOutput : linkOutputs)
        {
            // Links are added only after buildTree has returned, so the network is changed once
            // the whole tree is known rather than during the search.
            nodes.get(0).getNetwork().getLinks().add(linkOutput.getLink());
        }

        return new ChowLiuStructuralLearningOutput(linkOutputs);
    }
}
