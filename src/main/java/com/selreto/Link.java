package com.selreto;

import java.util.Iterator;

/**
 * A network link.
 */
public final class Link implements Cloneable
{

   /**
    * Initialize a new instance of <see cref="Link"/>.
    */
   private Link()
   {
      // Index -1 means the link belongs to no network; the network assigns a real index through
      // setIndex.
      noisyOrder = NoisyOrder.ASCENDING;
      index = -1;
   }

   private Network network;

   private String description;

   private int temporalOrder;

   private NoisyOrder noisyOrder;

   private Node from;

   private Node to;

   private int index = -1;

   public Link copy(final Node from, final Node to, final int temporalOrder)
   {
      try
      {
         // The clone is shallow, so the network and index are reset to leave the copy detached
         // from any network.
         final Link c = (Link)clone();
         c.network = null;
         c.index = -1;
         // This must run before the properties are copied, because initialize replaces
         // customProperties with a new collection. That new collection also stops the clone from
         // sharing the original's collection.
         c.initialize(from, to, temporalOrder);
         final Iterator<CustomProperty> it = customProperties.iterator();
         while (it.hasNext())
         {
            final CustomProperty p = it.next();
            c.customProperties.add(p.copy());
         }
         return c;
      }
      catch (CloneNotSupportedException e)
      {
         // This class implements Cloneable, so clone should not fail here; the checked exception
         // is rethrown unchecked.
         throw new UnsupportedOperationException();
      }
   }

   private CustomPropertyCollection customProperties;

   /**
    * Gets an instance of <see cref="CustomPropertyCollection"/> that contains
    * any custom properties relating to this link.
    * @return A collection containing the custom properties.
    */
   public CustomPropertyCollection getCustomProperties()
   {
      return customProperties;
   }

   /**
    * Initialize a new instance of <see cref="Link"/>.
    * @param from The parent node.
    * @param to The child node.
    */
   public Link(final Node from, final Node to)
   {
      this();
      initialize(from, to, 0);
   }

   /**
    * Initialize a new instance of <see cref="Link"/>.
    * @param from The parent node.
    * @param to The child node.
    * @param temporalOrder The temporal order.
    */
   public Link(final Node from, final Node to, final int temporalOrder)
   {
      this();
      initialize(from, to, temporalOrder);
   }

   /**
    * The rules are as follows. A self link needs a temporal order greater than 0. A temporal link
    * needs both ends temporal. For a non-temporal link, a terminal parent needs a terminal child,
    * and a temporal parent needs a temporal or terminal child. Other parent types are not
    * restricted here.
    */
   private void initialize(final Node from, final Node to, final int temporalOrder)
   {
      if (from == null)
      {
         throw new NullPointerException("from");
      }
      if (to == null)
      {
         throw new NullPointerException("to");
      }
      if (temporalOrder < 0)
      {
         throw new IllegalArgumentException("Temporal order must be non-negative");
      }
      if (temporalOrder == 0)
      {
         if (from == to)
         {
            throw new IllegalArgumentException("Links not allowed to self, unless they are temporal links.");
         }
      }
      setTemporalOrder(temporalOrder);
      this.from = from;
      this.to = to;
      if (this.temporalOrder > 0)
      {
         if (this.from.getTemporalType() == TemporalType.TEMPORAL && this.to.getTemporalType() == TemporalType.TEMPORAL)
         {
            // ok
         }
         else
         {
            throw new IllegalArgumentException("Temporal links can only link temporal nodes");
         }
      }
      else
      {
         if (this.from.getTemporalType() == TemporalType.TERMINAL)
         {
            if (this.to.getTemporalType() == TemporalType.TERMINAL)
            {
               // ok
            }
            else
            {
               throw new IllegalArgumentException("Terminal nodes can only have child nodes that are also terminal.");
            }
         }
         else
         {
            if (this.from.getTemporalType() == TemporalType.TEMPORAL)
            {
               if (this.to.getTemporalType() == TemporalType.TEMPORAL || this.to.getTemporalType() == TemporalType.TERMINAL)
               {
                  // ok
               }
               else
               {
                  throw new IllegalArgumentException("Temporal nodes can only have temporal or terminal child nodes");
               }
            }
         }

      }
      // This is created only after every check has passed, so a rejected link never gets a
      // property collection.
      this.customProperties = new CustomPropertyCollection(this);
   }

   /**
    * Gets the link index. The index is only valid if a link belongs to a network.
    * @return The link index.
    */
   public int getIndex()
   {
      return index;
   }

   /**
    * Package-private, so only the owning network sets the index.
    */
   void setIndex(final int index)
   {
      this.index = index;
   }

   /**
    * Gets or sets the link description. Possesses default value {@code null}.
    * @return The description.
    */
   public String getDescription()
   {
      return description;
   }

   /**
    * The value is left alone when it equals the current one, with both-null counted as equal.
    */
   public void setDescription(final String value)
   {
      if (description == null)
      {
         if (value == null)
         {
            return;
         }
      }
      else if (description.equals(value))
      {
         return;
      }
      description = value;
   }

   /**
    * Gets the temporal order of the link.
    * @return The temporal order.
    */
   public int getTemporalOrder()
   {
      return temporalOrder;
   }

   private void setTemporalOrder(final int value)
   {
      if (value < 0)
      {
         throw new IllegalArgumentException("Temporal order must be non negative");
      }
      temporalOrder = value;
   }

   /**
    * Gets or sets the noisy order.
    * @return The noisy order.
    */
   public NoisyOrder getNoisyOrder()
   {
      return noisyOrder;
   }

   /**
    * The field is updated before the network is notified, and the previous value is passed along
    * with it.
    */
   public void setNoisyOrder(final NoisyOrder value)
   {
      if (noisyOrder == value)
      {
         return;
      }
      final NoisyOrder oldNoisyOrder = noisyOrder;
      noisyOrder = value;
      // to is never null after construction. Only a child with a noisy distribution type depends
      // on the order, so only then are its distributions invalidated.
      if (to.getDistributionOptions().getNoisyType() != NoisyType.NONE)
      {
         final NodeDistributions distributions = to.getDistributions();
         distributions.invalidate(0);
      }
      if (network != null)
      {
         network.onNoisyOrderChanged(this, oldNoisyOrder);
      }
   }

   /**
    * Gets the parent node.
    * @return The node.
    */
   public Node getFrom()
   {
      return from;
   }

   /**
    * Gets the child node.
    * @return The node.
    */
   public Node getTo()
   {
      return to;
   }

   /**
    * Gets the network to which this link belongs.
    * @return The network.
    */
   public Network getNetwork()
   {
      return network;
   }

   void setNetwork(final Network value)
   {
      network = value;
   }

}
