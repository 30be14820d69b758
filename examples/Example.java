/*
 * Builds a three-node network in memory, writes it as XML to a byte buffer, reads it into a new
 * Network, and from then on works only on the loaded copy. The loaded copy is printed, queried for
 * Weather given Umbrella=Yes by relevance-tree inference, and then has its distributions relearned
 * from six cases. Nodes are looked up by name after loading, so the objects built at the start are
 * not touched again.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import com.selreto.CLGaussian;
import com.selreto.Link;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.Table;
import com.selreto.VariableValueType;
import com.selreto.data.ColumnValueType;
import com.selreto.data.DataTable;
import com.selreto.data.DataTableEvidenceReaderCommandFactory;
import com.selreto.data.ReaderOptions;
import com.selreto.inference.RelevanceTreeInference;
import com.selreto.inference.RelevanceTreeInferenceFactory;
import com.selreto.inference.RelevanceTreeQueryOptions;
import com.selreto.inference.RelevanceTreeQueryOutput;
import com.selreto.learning.parameters.ParameterLearning;
import com.selreto.learning.parameters.ParameterLearningOptions;
import com.selreto.learning.parameters.ParameterLearningOutput;

/**
 * Builds a small network with a discrete node, a discrete child and a continuous child, saves it
 * to XML, loads it back, prints what was loaded, then sets evidence and prints a marginal, and
 * finally learns the distributions from a small table of cases.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        Network network = new Network("example");
        Node weather = new Node("Weather", new String[] {"Sunny", "Rainy"});
        Node temperature = new Node("Temperature", VariableValueType.CONTINUOUS);
        network.getNodes().add(weather);
        network.getNodes().add(temperature);
        network.getLinks().add(new Link(weather, temperature));

        // Indices 0 and 1 follow the order of states given to the Weather constructor: Sunny, then
        // Rainy.
        Table prior = weather.newDistribution().getTable();
        prior.set(0, 0.7);
        prior.set(1, 0.3);
        weather.setDistribution(prior);

        // one Gaussian for each state of Weather
        CLGaussian gaussian = (CLGaussian) temperature.newDistribution();
        // Arguments are row, head, value: the row is the Weather state and head 0 is Temperature,
        // the only continuous head.
        gaussian.setMean(0, 0, 25.0);
        gaussian.setVariance(0, 0, 9.0);
        gaussian.setMean(1, 0, 15.0);
        gaussian.setVariance(1, 0, 16.0);
        temperature.setDistribution(gaussian);

        Node umbrella = new Node("Umbrella", new String[] {"Yes", "No"});
        network.getNodes().add(umbrella);
        network.getLinks().add(new Link(weather, umbrella));
        // P(Umbrella | Weather), laid out Weather then Umbrella, the last changing fastest
        Table carried = umbrella.newDistribution().getTable();
        // Entries run (Sunny,Yes), (Sunny,No), (Rainy,Yes), (Rainy,No), so P(Yes | Sunny) = 0.1
        // and P(Yes | Rainy) = 0.8.
        carried.copyFrom(new double[] {0.1, 0.9, 0.8, 0.2});
        umbrella.setDistribution(carried);

        ByteArrayOutputStream xml = new ByteArrayOutputStream();
        network.save(xml);
        Network loaded = new Network();
        loaded.load(new ByteArrayInputStream(xml.toByteArray()));

        System.out.println("Loaded network '" + loaded.getName() + "' with " + loaded.getNodes().size() + " nodes:");
        Node w = loaded.getNodes().get("Weather");
        Table p = w.getDistribution().getTable();
        System.out.printf("  P(Weather) = Sunny %.2f, Rainy %.2f%n", p.get(0), p.get(1));
        CLGaussian g = (CLGaussian) loaded.getNodes().get("Temperature").getDistribution();
        // The bound 2 is the number of Weather states, and each Gaussian row matches one state in
        // the same order.
        for (int row = 0; row < 2; row++) {
            System.out.printf("  Temperature | Weather=%s: mean %.1f, variance %.1f%n",
                    w.getVariables().get(0).getStates().get(row), g.getMean(row, 0), g.getVariance(row, 0));
        }

        RelevanceTreeInference inference = new RelevanceTreeInference(loaded);
        Table belief = new Table(w.getVariables().get(0));
        inference.getQueryDistributions().add(belief);
        // By Bayes with the numbers above, Sunny is 0.7·0.1 = 0.07 against Rainy 0.3·0.8 = 0.24,
        // so the printout should show about 0.226 and 0.774.
        inference.getEvidence().setState(loaded.getVariables().get("Umbrella"), 0);
        // The query writes its result into belief, the table registered on the line above, so
        // belief must be registered before this call.
        inference.query(new RelevanceTreeQueryOptions(), new RelevanceTreeQueryOutput());
        System.out.printf("  P(Weather | Umbrella=Yes) = Sunny %.3f, Rainy %.3f%n", belief.get(0), belief.get(1));

        // learn every distribution from six cases, columns matched to variables by name
        DataTable data = new DataTable();
        data.getColumns().add("Id", Integer.class);
        data.getColumns().add("Weather", String.class);
        data.getColumns().add("Temperature", Double.class);
        data.getColumns().add("Umbrella", String.class);
        data.getRows().add(1, "Sunny", 26.0, "No");
        data.getRows().add(2, "Sunny", 23.0, "No");
        data.getRows().add(3, "Sunny", 27.0, "Yes");
        data.getRows().add(4, "Sunny", 24.0, "No");
        data.getRows().add(5, "Rainy", 14.0, "Yes");
        data.getRows().add(6, "Rainy", 17.0, "Yes");
        ParameterLearningOptions options = new ParameterLearningOptions();
        // With all priors zeroed, the learned P(Weather) should be the raw frequencies: 4 of 6
        // cases are Sunny, giving 0.667 and 0.333.
        options.getPriors().zeroAll();
        ParameterLearningOutput output = new ParameterLearning(loaded, new RelevanceTreeInferenceFactory()).learn(
                new DataTableEvidenceReaderCommandFactory(data, new ReaderOptions("Id"), ColumnValueType.STATE_NAME, null).create(loaded), options);
        // Learning changes the loaded network's distributions, so they are fetched again instead
        // of reusing the earlier p and g.
        p = w.getDistribution().getTable();
        g = (CLGaussian) loaded.getNodes().get("Temperature").getDistribution();
        System.out.printf("Learned from %d cases (log-likelihood %.3f): P(Weather) = Sunny %.3f, Rainy %.3f;%n",
                output.getUnweightedCaseCount(), output.getLogLikelihood(), p.get(0), p.get(1));
        // The Sunny temperatures 26, 23, 27 and 24 average 25.0. Index 2 is (Rainy,Yes), and both
        // Rainy cases carried an umbrella, so it should print 1.00.
        System.out.printf("  Temperature | Sunny: mean %.1f, variance %.2f; P(Umbrella=Yes | Rainy) = %.2f%n",
                g.getMean(0, 0), g.getVariance(0, 0), loaded.getNodes().get("Umbrella").getDistribution().getTable().get(2));
    }
}
