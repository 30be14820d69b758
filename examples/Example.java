import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import com.selreto.CLGaussian;
import com.selreto.Link;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.Table;
import com.selreto.VariableValueType;

/**
 * Builds a small network with a discrete node and a continuous child, saves it to XML, loads it
 * back and prints what was loaded.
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
    }
}
