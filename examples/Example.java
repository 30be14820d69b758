import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import com.selreto.CLGaussian;
import com.selreto.Link;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.Table;
import com.selreto.VariableValueType;
import com.selreto.inference.RelevanceTreeInference;
import com.selreto.inference.RelevanceTreeQueryOptions;
import com.selreto.inference.RelevanceTreeQueryOutput;

/**
 * Builds a small network with a discrete node, a discrete child and a continuous child, saves it
 * to XML, loads it back, prints what was loaded, then sets evidence and prints a marginal.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        Network network = new Network("example");
        Node weather = new Node("Weather", new String[] {"Sunny", "Rainy"});
        Node temperature = new Node("Temperature", VariableValueType.CONTINUOUS);
        network.getNodes().add(weather);
        network.getNodes().add(temperature);
        network.getLinks().add(new Link(weather, temperature));

        Table prior = weather.newDistribution().getTable();
        prior.set(0, 0.7);
        prior.set(1, 0.3);
        weather.setDistribution(prior);

        // one Gaussian for each state of Weather
        CLGaussian gaussian = (CLGaussian) temperature.newDistribution();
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
        for (int row = 0; row < 2; row++) {
            System.out.printf("  Temperature | Weather=%s: mean %.1f, variance %.1f%n",
                    w.getVariables().get(0).getStates().get(row), g.getMean(row, 0), g.getVariance(row, 0));
        }

        RelevanceTreeInference inference = new RelevanceTreeInference(loaded);
        Table belief = new Table(w.getVariables().get(0));
        inference.getQueryDistributions().add(belief);
        inference.getEvidence().setState(loaded.getVariables().get("Umbrella"), 0);
        inference.query(new RelevanceTreeQueryOptions(), new RelevanceTreeQueryOutput());
        System.out.printf("  P(Weather | Umbrella=Yes) = Sunny %.3f, Rainy %.3f%n", belief.get(0), belief.get(1));
    }
}
