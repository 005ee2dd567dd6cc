/*
 * Finds version-specific symbols in a set of DEX class definitions by matching behavior and fixed
 * strings rather than names. A first pass indexes every class by descriptor and collects two sets:
 * classes with a ListView field whose no-argument boolean method inflates the given layout and
 * calls showAtLocation, and classes with a Stack field. The single popup found this way is used to
 * pick one cancellation gate among the Stack owners. The gate's owner is then searched for a
 * constant equal to 3, a closer method and a static accessor. Every stage needs exactly one
 * candidate and otherwise throws IllegalStateException.
 */
package net.renvezo.simejiclean;

import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jf.dexlib2.iface.ClassDef;
import org.jf.dexlib2.iface.Field;
import org.jf.dexlib2.iface.Method;
import org.jf.dexlib2.iface.instruction.Instruction;
import org.jf.dexlib2.iface.instruction.NarrowLiteralInstruction;
import org.jf.dexlib2.iface.instruction.ReferenceInstruction;
import org.jf.dexlib2.iface.reference.MethodReference;
import org.jf.dexlib2.iface.reference.StringReference;
import org.jf.dexlib2.iface.value.IntEncodedValue;

/** Recovers version-specific symbols from DEX behavior and stable strings. */
final class DexPopupDiscovery {
    /**
     * Holds a method identity as DEX type descriptors, so record equality compares owner, name,
     * parameters and return type by value and can be used for set membership.
     */
    record Signature(String owner, String name, List<String> parameters, String returns) {
        /**
         * Each parameter is converted to String so that list equality compares text content, which
         * later comparisons against fixed descriptor lists rely on.
         */
        static Signature of(MethodReference reference) {
            ArrayList<String> parameters = new ArrayList<>();
            for (CharSequence parameter : reference.getParameterTypes())
                parameters.add(parameter.toString());
            return new Signature(
                    reference.getDefiningClass(),
                    reference.getName(),
                    List.copyOf(parameters),
                    reference.getReturnType());
        }
    }

    /**
     * Gathers the discovered symbols: the popup class descriptor, the gate method, the cancel
     * constant's field name, the closer and accessor methods, and every method that calls the
     * gate.
     */
    record Evidence(
            String popup,
            Signature gate,
            String cancelField,
            Signature closer,
            Signature accessor,
            List<Signature> callers) {}

    /**
     * The steps must run in this order: the popup is needed to filter gates by assignability, and
     * the gate's owner and parameter type drive the remaining searches.
     */
    static Evidence find(Collection<? extends ClassDef> classes, int advertisingLayout) {
        // A layout of 0 would make any constant-zero instruction count as a layout match, so it is
        // rejected up front.
        if (advertisingLayout == 0) throw new IllegalStateException("Advertising layout unavailable");
        Map<String, ClassDef> types = new HashMap<>();
        List<ClassDef> popups = new ArrayList<>();
        List<ClassDef> stackOwners = new ArrayList<>();
        for (ClassDef definition : classes) {
            // Duplicate descriptors are rejected because the types map is used for later hierarchy
            // lookups and could hold only one of them.
            if (types.put(definition.getType(), definition) != null)
                throw new IllegalStateException("Duplicate DEX class");
            boolean listView = false, stack = false;
            for (Field field : definition.getFields()) {
                // The flags accumulate over all fields, so one class can be both a popup candidate
                // and a stack owner.
                listView |= field.getType().equals("Landroid/widget/ListView;");
                stack |= field.getType().equals("Ljava/util/Stack;");
            }
            if (stack) stackOwners.add(definition);
            if (listView) {
                boolean advertising = false;
                for (Method method : definition.getMethods()) {
                    // Only boolean methods that take no arguments and have a body are inspected.
                    if (!method.getReturnType().equals("Z")
                            || !method.getParameterTypes().isEmpty()
                            || method.getImplementation() == null) continue;
                    boolean hasLayout = false, inflates = false, displays = false;
                    for (Instruction instruction : method.getImplementation().getInstructions()) {
                        // The layout id is compared against any narrow literal, such as a const
                        // instruction, anywhere in the method.
                        if (instruction instanceof NarrowLiteralInstruction literal)
                            hasLayout |= literal.getNarrowLiteral() == advertisingLayout;
                        if (instruction instanceof ReferenceInstruction reference
                                && reference.getReference() instanceof MethodReference target) {
                            inflates |= target.getDefiningClass()
                                            .equals("Landroid/view/LayoutInflater;")
                                    && target.getName().equals("inflate");
                            // Any showAtLocation(View, int, int, int) returning void counts; the
                            // defining class of the target is not checked.
                            displays |= target.getName().equals("showAtLocation")
                                    && Signature.of(target).parameters().equals(
                                            List.of("Landroid/view/View;", "I", "I", "I"))
                                    && target.getReturnType().equals("V");
                        }
                    }
                    // All three markers must appear in the same method. Markers spread across
                    // several methods do not qualify the class.
                    advertising |= hasLayout && inflates && displays;
                }
                if (advertising) popups.add(definition);
            }
        }
        // With zero or several matches this throws, for example "advertising popup candidates=2".
        ClassDef popup = one(popups, "advertising popup");

        List<Map.Entry<ClassDef, Method>> gates = new ArrayList<>();
        // Gate candidates return int, take exactly one parameter and have a body.
        for (ClassDef owner : stackOwners) for (Method method : owner.getMethods()) {
            if (!method.getReturnType().equals("I")
                    || method.getParameterTypes().size() != 1
                    || method.getImplementation() == null) continue;
            String parameter = method.getParameterTypes().get(0).toString();
            ClassDef type = types.get(parameter);
            // The parameter must be an interface defined in the scanned classes that the popup can
            // reach through its superclass and interface chain.
            if (type == null
                    || !Modifier.isInterface(type.getAccessFlags())
                    || !assignable(types, popup.getType(), parameter)) continue;
            Set<String> strings = strings(method);
            // Both log strings must be const-string operands inside this one method.
            if (strings.contains("mPopups empty.") && strings.contains("priority FLAG_CANCEL."))
                gates.add(Map.entry(owner, method));
        }
        Map.Entry<ClassDef, Method> gate = one(gates, "cancellation gate");
        ClassDef owner = gate.getKey();
        Method method = gate.getValue();
        String popupType = method.getParameterTypes().get(0).toString();
        List<String> cancellations = new ArrayList<>();
        // Only encoded initial values are seen, so a field that is assigned only in a static
        // initializer is not matched.
        for (Field field : owner.getStaticFields())
            if (Modifier.isFinal(field.getAccessFlags())
                    && field.getType().equals("I")
                    && field.getInitialValue() instanceof IntEncodedValue value
                    && value.getValue() == 3) cancellations.add(field.getName());
        String cancelField = one(cancellations, "cancel constant");

        List<Signature> closers = new ArrayList<>();
        List<Signature> accessors = new ArrayList<>();
        for (Method candidate : owner.getMethods()) {
            Signature signature = Signature.of(candidate);
            // The accessor test runs before the closer filter's continue, so every method of the
            // owner is considered as an accessor.
            if (Modifier.isStatic(candidate.getAccessFlags())
                    && signature.parameters().isEmpty()
                    && signature.returns().equals(owner.getType())) accessors.add(signature);
            if (!signature.parameters().equals(List.of("Ljava/lang/Class;"))
                    || !signature.returns().equals("V")
                    || candidate.getImplementation() == null) continue;
            boolean hasClose = false, hasRemove = false;
            for (Instruction instruction : candidate.getImplementation().getInstructions()) {
                if (!(instruction instanceof ReferenceInstruction reference
                        && reference.getReference() instanceof MethodReference target)) continue;
                // This matches any no-argument void call on the gate's parameter interface; the
                // method name is not checked.
                hasClose |= target.getDefiningClass().equals(popupType)
                        && target.getParameterTypes().isEmpty()
                        && target.getReturnType().equals("V");
                // A remove call on any of these collection types counts, whatever its arguments.
                hasRemove |= Set.of(
                                "Ljava/util/Stack;", "Ljava/util/Vector;",
                                "Ljava/util/AbstractCollection;", "Ljava/util/AbstractList;",
                                "Ljava/util/List;", "Ljava/util/Collection;")
                        .contains(target.getDefiningClass())
                        && target.getName().equals("remove");
            }
            if (hasClose && hasRemove) closers.add(signature);
        }
        // The callers are searched across the whole class collection, not only the gate's owner.
        return new Evidence(
                popup.getType(),
                Signature.of(method),
                cancelField,
                one(closers, "popup closer"),
                one(accessors, "manager accessor"),
                callers(classes, Signature.of(method)));
    }

    /**
     * Returns each method that invokes exactly the given gate signature, in the order the classes
     * and methods are iterated.
     */
    static List<Signature> callers(Collection<? extends ClassDef> classes, Signature gate) {
        Set<Signature> result = new LinkedHashSet<>();
        for (ClassDef definition : classes) for (Method method : definition.getMethods()) {
            if (method.getImplementation() == null) continue;
            for (Instruction instruction : method.getImplementation().getInstructions()) {
                // Owner and name are compared before a full Signature is built, which skips most
                // references cheaply.
                if (instruction instanceof ReferenceInstruction reference
                        && reference.getReference() instanceof MethodReference target
                        && target.getDefiningClass().equals(gate.owner())
                        && target.getName().equals(gate.name())
                        && Signature.of(target).equals(gate)) {
                    result.add(Signature.of(method));
                    // One matching call is enough to record a method, so the rest of its
                    // instructions are skipped; the LinkedHashSet also removes repeated
                    // signatures.
                    break;
                }
            }
        }
        // No callers, or more than 32, is treated as ambiguous and throws.
        if (result.isEmpty() || result.size() > 32)
            throw new IllegalStateException("Ambiguous gate callers");
        return List.copyOf(result);
    }

    /**
     * Collects every string constant the method references. The method must have a body, which
     * every caller checks first.
     */
    private static Set<String> strings(Method method) {
        Set<String> result = new HashSet<>();
        for (Instruction instruction : method.getImplementation().getInstructions())
            if (instruction instanceof ReferenceInstruction reference
                    && reference.getReference() instanceof StringReference string)
                result.add(string.getString());
        return result;
    }

    /**
     * Breadth-first walk from start up through superclasses and interfaces. Types missing from the
     * map, such as framework classes, end their branch but can still equal target. The walk stops
     * once more than 128 types have been visited.
     */
    private static boolean assignable(Map<String, ClassDef> types, String start, String target) {
        Set<String> visited = new HashSet<>();
        ArrayDeque<String> queue = new ArrayDeque<>(List.of(start));
        while (!queue.isEmpty() && visited.size() <= 128) {
            String next = queue.remove();
            // The target is checked before the visited set, so a start equal to target returns
            // true at once.
            if (next.equals(target)) return true;
            if (!visited.add(next)) continue;
            ClassDef definition = types.get(next);
            if (definition == null) continue;
            if (definition.getSuperclass() != null)
                queue.add(definition.getSuperclass());
            queue.addAll(definition.getInterfaces());
        }
        return false;
    }

    /**
     * Returns the only element, or throws with the candidate count so the failure shows whether
     * nothing matched or too many did.
     */
    private static <T> T one(List<T> values, String name) {
        if (values.size() != 1)
            throw new IllegalStateException(name + " candidates=" + values.size());
        return values.get(0);
    }

    private DexPopupDiscovery() {}
}
